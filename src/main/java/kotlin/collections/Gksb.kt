/*
 * Declares an open, module-internal subclass of gxd that adds no members, so it inherits
 * everything from gxd unchanged.
 */
package kotlin.collections

internal open class Gksb : gxd()
