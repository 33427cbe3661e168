/*
 * Holds a fixed four-byte sequence parsed from space-separated hex pairs.
 */
package app.constants

object MagicBytes {
    val magicBytes = "22 08 16 01".split(" ").map { it.toInt(16).toByte() }
}
