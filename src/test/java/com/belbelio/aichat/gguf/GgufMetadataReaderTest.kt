package com.belbelio.aichat.gguf

import com.example.danmaku.app.ui.localtest.filename
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The GGUF reader against small GGUF files written here, as the local-model screen picks them. */
// Under Robolectric: outside it, the coroutine dispatchers' first use finds android.os.Build unusable and
// spoils it for the tests after. A plain Application hosts the test.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class GgufMetadataReaderTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun readsNameSizeLabelAndArchitecturePastValuesOfEveryKind() {
        val file = tmp.newFile("tiny.gguf")
        file.writeBytes(gguf(version = 3) {
            kv("general.architecture") { string("llama") }
            kv("llama.context_length") { u32(TYPE_UINT32); u32(2048) }
            kv("llama.rope.freq_base") { u32(TYPE_FLOAT32); f32(10000f) }
            kv("general.file_type") { u32(TYPE_UINT64); u64(7) }
            kv("tokenizer.ggml.add_bos_token") { u32(TYPE_BOOL); u8(1) }
            kv("tokenizer.ggml.tokens") { u32(TYPE_ARRAY); u32(TYPE_STRING); u64(3); str("<s>"); str("你好"); str("</s>") }
            kv("tokenizer.ggml.scores") { u32(TYPE_ARRAY); u32(TYPE_FLOAT32); u64(3); f32(0f); f32(-1f); f32(-2f) }
            kv("general.tags") { u32(TYPE_ARRAY); u32(TYPE_ARRAY); u64(1); u32(TYPE_INT16); u64(2); i16(1); i16(2) }
            kv("general.name") { string("TinyStories") }
            kv("general.size_label") { string("15M") }
        })

        val metadata = runBlocking { file.inputStream().use { GgufMetadataReader.create().readStructuredMetadata(it) } }

        assertEquals("TinyStories", metadata.basic.name)
        assertEquals("15M", metadata.basic.sizeLabel)
        assertNull(metadata.basic.uuid)
        assertEquals("llama", metadata.architecture?.architecture)
        // the name the screen copies the model under
        assertEquals("TinyStories-15M", metadata.filename())
    }

    @Test
    fun failsOnAFileThatIsNotGgufAndOnOneThatEndsEarly() {
        val text = tmp.newFile("notes.gguf").apply { writeText("这不是模型文件，只是一段文字。") }
        val truncated = tmp.newFile("cut.gguf").apply {
            writeBytes(gguf(version = 2) { kv("general.name") { string("TinyStories") } }.copyOf(40))
        }

        for (file in listOf(text, truncated)) {
            assertThrows(file.name, IOException::class.java) {
                runBlocking { file.inputStream().use { GgufMetadataReader.create().readStructuredMetadata(it) } }
            }
        }
    }

    private class GgufWriter {
        val out = ByteArrayOutputStream()
        var count = 0L
        private fun le(size: Int, put: ByteBuffer.() -> Unit) =
            out.write(ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(put).array())
        fun u8(v: Int) = out.write(v)
        fun i16(v: Int) = le(2) { putShort(v.toShort()) }
        fun u32(v: Int) = le(4) { putInt(v) }
        fun u64(v: Long) = le(8) { putLong(v) }
        fun f32(v: Float) = le(4) { putFloat(v) }
        fun str(s: String) = s.toByteArray().let { u64(it.size.toLong()); out.write(it) }
        fun string(s: String) { u32(TYPE_STRING); str(s) }
        fun kv(key: String, value: GgufWriter.() -> Unit) { str(key); value(); count++ }
    }

    /** A GGUF file without tensors: header, then the key/value pairs that [kvs] writes. */
    private fun gguf(version: Int, kvs: GgufWriter.() -> Unit): ByteArray {
        val body = GgufWriter().apply(kvs)
        val head = GgufWriter().apply { out.write("GGUF".toByteArray()); u32(version); u64(0); u64(body.count) }
        return head.out.toByteArray() + body.out.toByteArray()
    }

    private companion object {
        const val TYPE_INT16 = 3
        const val TYPE_UINT32 = 4
        const val TYPE_FLOAT32 = 6
        const val TYPE_BOOL = 7
        const val TYPE_STRING = 8
        const val TYPE_ARRAY = 9
        const val TYPE_UINT64 = 10
    }
}
