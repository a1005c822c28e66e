/*
 * Declares a module-internal gxd subclass in this package, open for further subclassing, that adds
 * no members of its own.
 */
package kotlin.text

internal open class Gksb : gxd()
