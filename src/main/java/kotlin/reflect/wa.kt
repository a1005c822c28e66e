package kotlin.reflect

/**
 * The interface that Gksb extends.
 */
interface wa
