package app.comm.util

object HexFormat {
    /**
     * Two upper-case hex digits a byte, with no separator.
     */
    fun format(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}
