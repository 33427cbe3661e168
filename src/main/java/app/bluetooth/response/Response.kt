/*
 * Holds the frames of one response, joins them in index order into rawBytes and cuts that into
 * payload entries.
 */
package app.bluetooth.response

class Response : ResponseBase() {
    /**
     * Derived from the header's payload length; stays 0 until a first frame sets it.
     */
    var frameCount = 0
    var payloads = mutableListOf<ByteArray>()

    // Each entry is two leading bytes, a length byte and `length` payload bytes
    fun splitPayloads(): MutableList<ByteArray> {
        val list = mutableListOf<ByteArray>()
        val payloadList = ArrayList<Byte>()
        var currentPosition = 0
        var length = 0
        // For example, rawBytes a, b, 2, x, y, c, d, 0 gives the entries a b 2 x y and c d 0, with
        // the position going 0, 5, 8. A length byte above 127 reads as negative and throws, as
        // does an entry running past the end.
        while (currentPosition < rawBytes.size) {
            payloadList.addAll(rawBytes.subList(currentPosition, currentPosition + 2))
            length = rawBytes[currentPosition + 2].toInt()

            if (length < 0) {
                throw IndexOutOfBoundsException("Array task - length < 0")
            }
            if (currentPosition + 2 + length + 1 > rawBytes.size) {
                throw IndexOutOfBoundsException("Array task - currentPosition + 2 + length + 1 > rawValue.size")
            }

            list.add(rawBytes.subList(currentPosition, (currentPosition + 1) + 2 + length).toByteArray())
            currentPosition += 2 + length + 1

        }
        return list
    }


    // The first frame carries a 4-byte header, the others a 1-byte index
    fun assembleBytes(): MutableList<Byte> {
        val bytes = mutableListOf<Byte>()
        // Indexes compare as signed bytes, so 0x80 and higher sort before 0.
        val sortedFrames = frames.sortedWith(FrameComparator())
        sortedFrames.map { it.byteArray.toList() }.forEach {
            if (it[0] == 0x00.toByte()) {
                bytes.addAll(it.subList(4, it.size))
            } else {
                bytes.addAll(it.subList(1, it.size))
            }
        }
        return bytes
    }

    class FrameComparator : Comparator<Frame> {
        override fun compare(l: Frame, r: Frame): Int {
            return compareValues(l.byteArray[0], r.byteArray[0])
        }
    }
}
