package kotlin.collections

/**
 * The open base of Gksb in this package.
 */
internal open class gxd
