/*
 * Parses the start of a GGUF file into GgufMetadata, keeping four general.* string values.
 * readStructuredMetadata drives a LittleEndianReader over a buffered stream: it checks the magic
 * and version and reads the two counts. For each key/value it either reads a wanted string or
 * hands the type to skipValue. skipValue uses fixedSize to skip a scalar in one call and recurses
 * into arrays whose elements are strings or arrays. No instance fields exist, so one instance from
 * create() can serve any number of calls.
 */
package com.belbelio.aichat.gguf

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the metadata of a GGUF model file (versions 2 and 3, little-endian): the header
 * (magic "GGUF", version, tensor count, key/value count), then the typed key/value pairs.
 * The tensor section after them is not read.
 */
class GgufMetadataReader private constructor() {

    companion object {
        /**
         * The ASCII bytes G, G, U, F, compared with the first four bytes of the stream.
         */
        private val MAGIC = byteArrayOf('G'.code.toByte(), 'G'.code.toByte(), 'U'.code.toByte(), 'F'.code.toByte())

        private const val KEY_ARCHITECTURE = "general.architecture"
        private const val KEY_NAME = "general.name"
        private const val KEY_SIZE_LABEL = "general.size_label"
        private const val KEY_UUID = "general.uuid"
        /**
         * Only these keys are kept, and only when their value type is string.
         */
        private val WANTED = setOf(KEY_ARCHITECTURE, KEY_NAME, KEY_SIZE_LABEL, KEY_UUID)

        // value types
        private const val TYPE_UINT8 = 0
        private const val TYPE_INT8 = 1
        private const val TYPE_UINT16 = 2
        private const val TYPE_INT16 = 3
        private const val TYPE_UINT32 = 4
        private const val TYPE_INT32 = 5
        private const val TYPE_FLOAT32 = 6
        private const val TYPE_BOOL = 7
        private const val TYPE_STRING = 8
        private const val TYPE_ARRAY = 9
        private const val TYPE_UINT64 = 10
        private const val TYPE_INT64 = 11
        private const val TYPE_FLOAT64 = 12

        /**
         * The only way to get an instance, since the constructor is private.
         */
        fun create(): GgufMetadataReader = GgufMetadataReader()
    }

    /**
     * Reads [input] from its start up to the end of the key/value section.
     * Throws [IOException] when it is not a GGUF file, has a version other than 2 or 3, or ends early.
     */
    suspend fun readStructuredMetadata(input: InputStream): GgufMetadata = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. The stream is not closed here, and the buffer may read past
        // the key/value section.
        val reader = LittleEndianReader(BufferedInputStream(input))
        if (!reader.bytes(MAGIC.size).contentEquals(MAGIC)) throw IOException("Not a GGUF file")
        // The version is read as an unsigned 32-bit value, so any version above 3 fails here.
        val version = reader.u32()
        if (version != 2L && version != 3L) throw IOException("Unsupported GGUF version $version")
        // The tensor count is read only to advance to the key/value count.
        reader.u64() // tensor count
        val kvCount = reader.u64()
        // A count at or past 2^63 comes out negative from u64 and is rejected.
        if (kvCount < 0) throw IOException("Bad key/value count")

        val found = HashMap<String, String>()
        for (i in 0 until kvCount) {
            val key = reader.string()
            val type = reader.u32().toInt()
            // A wanted key with a non-string type is skipped like any other key. A wanted key that
            // appears twice keeps its last value.
            if (key in WANTED && type == TYPE_STRING) {
                found[key] = reader.string()
            } else {
                skipValue(reader, type)
            }
        }

        // Keys that are absent leave their fields null. architecture is null unless
        // general.architecture was found.
        GgufMetadata(
            basic = GgufMetadata.BasicInfo(
                uuid = found[KEY_UUID],
                name = found[KEY_NAME],
                sizeLabel = found[KEY_SIZE_LABEL]
            ),
            architecture = found[KEY_ARCHITECTURE]?.let { GgufMetadata.ArchitectureInfo(it) }
        )
    }

    private fun skipValue(reader: LittleEndianReader, type: Int) {
        when (type) {
            // A string value is a uint64 length followed by that many bytes.
            TYPE_STRING -> reader.skip(reader.u64())
            TYPE_ARRAY -> {
                // An array header is the element type (uint32) followed by the element count
                // (uint64).
                val elementType = reader.u32().toInt()
                val count = reader.u64()
                if (count < 0) throw IOException("Bad array length")
                val size = fixedSize(elementType)
                if (size > 0) {
                    // The guard keeps count * size from overflowing. Example: 2^61 elements of 8
                    // bytes would pass 2^63 and are rejected.
                    if (count > Long.MAX_VALUE / size) throw IOException("Bad array length")
                    reader.skip(count * size)
                } else {
                    // Elements with no fixed size, such as strings, nested arrays or unknown
                    // types, are skipped one at a time. An unknown type throws on its first
                    // element; an empty array passes.
                    for (i in 0 until count) skipValue(reader, elementType)
                }
            }
            else -> {
                val size = fixedSize(type)
                // An unknown type has no known length, so parsing cannot continue past it.
                if (size == 0) throw IOException("Unknown GGUF value type $type")
                reader.skip(size.toLong())
            }
        }
    }

    /** Bytes of a value of [type]; 0 for strings, arrays and unknown types. */
    private fun fixedSize(type: Int): Int = when (type) {
        TYPE_UINT8, TYPE_INT8, TYPE_BOOL -> 1
        TYPE_UINT16, TYPE_INT16 -> 2
        TYPE_UINT32, TYPE_INT32, TYPE_FLOAT32 -> 4
        TYPE_UINT64, TYPE_INT64, TYPE_FLOAT64 -> 8
        else -> 0
    }

    private class LittleEndianReader(private val input: InputStream) {

        /**
         * Loops because read may return fewer bytes than asked for before the end of the stream.
         */
        fun bytes(count: Int): ByteArray {
            val buffer = ByteArray(count)
            var done = 0
            while (done < count) {
                val n = input.read(buffer, done, count - done)
                if (n < 0) throw EOFException("GGUF file ends early")
                done += n
            }
            return buffer
        }

        /**
         * Masking with 0xFFFFFFFF turns the signed int into its unsigned value, for example
         * 0xFFFFFFFF becomes 4294967295.
         */
        fun u32(): Long = ByteBuffer.wrap(bytes(4)).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL

        /** A uint64; values past Long.MAX_VALUE come out negative. */
        fun u64(): Long = ByteBuffer.wrap(bytes(8)).order(ByteOrder.LITTLE_ENDIAN).long

        /** A GGUF string: uint64 length, then that many bytes of UTF-8. */
        fun string(): String {
            val length = u64()
            // The limit exists because a ByteArray is sized by Int.
            if (length < 0 || length > Int.MAX_VALUE) throw IOException("Bad string length")
            return String(bytes(length.toInt()), Charsets.UTF_8)
        }

        fun skip(count: Long) {
            if (count < 0) throw IOException("Bad length")
            var left = count
            while (left > 0) {
                // skip may return 0 without the stream having ended. Reading one byte then tells
                // end of file apart from a stall and still makes progress.
                val n = input.skip(left)
                if (n > 0) {
                    left -= n
                } else {
                    if (input.read() < 0) throw EOFException("GGUF file ends early")
                    left--
                }
            }
        }
    }
}
