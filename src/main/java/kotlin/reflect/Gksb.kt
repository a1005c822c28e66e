/*
 * Declares a public interface extending wa with no members of its own, so implementers need only
 * satisfy wa.
 */
package kotlin.reflect

interface Gksb : wa
