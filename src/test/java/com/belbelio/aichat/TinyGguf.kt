package com.belbelio.aichat

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random

/**
 * Writes a tiny GGUF model that llama.cpp loads and runs: architecture "llama", 2 layers, 32 wide, random F32
 * weights, a SentencePiece vocabulary of <unk> <s> </s> and the 256 byte tokens, no chat template (llama.cpp's
 * chatml then). The residual stream's dimension 0 is held at a constant that the output layer weighs against every
 * token but printable ASCII, so a reply is never empty, never ends early (llama.cpp stops it at the context length,
 * 256, less the prompt) and is valid text.
 */
object TinyGguf {
    private const val EMBD = 32
    private const val HEADS = 4
    private const val FF = 64
    private const val LAYERS = 2
    private const val CONTEXT = 256
    private const val ALIGN = 32
    private const val BYTE0 = 3 // id of <0x00>
    private const val VOCAB = BYTE0 + 256

    fun write(file: File, name: String = "TinyTest"): File {
        val random = Random(11)
        fun gaussian(scale: Float) = random.nextGaussian().toFloat() * scale
        fun printable(token: Int) = token - BYTE0 in 0x21..0x7E
        val tensors = linkedMapOf<String, Pair<LongArray, FloatArray>>()
        fun tensor(name: String, ne0: Int, ne1: Int, value: (Int) -> Float) {
            tensors[name] = (if (ne1 == 1) longArrayOf(ne0.toLong()) else longArrayOf(ne0.toLong(), ne1.toLong())) to
                FloatArray(ne0 * ne1, value)
        }
        tensor("token_embd.weight", EMBD, VOCAB) { if (it % EMBD == 0) 4f else gaussian(0.5f) }
        tensor("output_norm.weight", EMBD, 1) { 1f }
        // row = token: dimension 0 weighs -30 against all but printable ASCII, the others pick among those
        tensor("output.weight", EMBD, VOCAB) {
            val ok = printable(it / EMBD)
            if (it % EMBD == 0) (if (ok) 0f else -30f) else if (ok) gaussian(1f) else 0f
        }
        for (i in 0 until LAYERS) {
            tensor("blk.$i.attn_norm.weight", EMBD, 1) { 1f }
            for (p in listOf("q", "k", "v")) tensor("blk.$i.attn_$p.weight", EMBD, EMBD) { gaussian(0.2f) }
            // the rows that write output dimension 0 stay zero, so it keeps its constant
            tensor("blk.$i.attn_output.weight", EMBD, EMBD) { if (it < EMBD) 0f else gaussian(0.2f) }
            tensor("blk.$i.ffn_norm.weight", EMBD, 1) { 1f }
            tensor("blk.$i.ffn_gate.weight", EMBD, FF) { gaussian(0.2f) }
            tensor("blk.$i.ffn_up.weight", EMBD, FF) { gaussian(0.2f) }
            tensor("blk.$i.ffn_down.weight", FF, EMBD) { if (it < FF) 0f else gaussian(0.2f) }
        }

        val kv = Out()
        var kvCount = 0L
        fun key(k: String, type: Int) { kv.str(k); kv.u32(type); kvCount++ }
        fun kvString(k: String, v: String) { key(k, STRING); kv.str(v) }
        fun kvU32(k: String, v: Int) { key(k, UINT32); kv.u32(v) }
        kvString("general.architecture", "llama")
        kvString("general.name", name)
        kvU32("general.alignment", ALIGN)
        kvU32("llama.context_length", CONTEXT)
        kvU32("llama.embedding_length", EMBD)
        kvU32("llama.block_count", LAYERS)
        kvU32("llama.feed_forward_length", FF)
        kvU32("llama.attention.head_count", HEADS)
        kvU32("llama.attention.head_count_kv", HEADS)
        kvU32("llama.rope.dimension_count", EMBD / HEADS)
        key("llama.attention.layer_norm_rms_epsilon", FLOAT32); kv.f32(1e-5f)
        kvString("tokenizer.ggml.model", "llama")
        val tokens = listOf("<unk>", "<s>", "</s>") + (0 until 256).map { "<0x%02X>".format(it) }
        key("tokenizer.ggml.tokens", ARRAY); kv.u32(STRING); kv.u64(VOCAB.toLong()); tokens.forEach { kv.str(it) }
        key("tokenizer.ggml.scores", ARRAY); kv.u32(FLOAT32); kv.u64(VOCAB.toLong()); repeat(VOCAB) { kv.f32(0f) }
        // unknown, control, control, then byte tokens
        key("tokenizer.ggml.token_type", ARRAY); kv.u32(INT32); kv.u64(VOCAB.toLong())
        (0 until VOCAB).forEach { kv.u32(if (it == 0) 2 else if (it < BYTE0) 3 else 6) }
        kvU32("tokenizer.ggml.unknown_token_id", 0)
        kvU32("tokenizer.ggml.bos_token_id", 1)
        kvU32("tokenizer.ggml.eos_token_id", 2)

        val infos = Out()
        var offset = 0L
        for ((tensorName, tensor) in tensors) {
            infos.str(tensorName); infos.u32(tensor.first.size); tensor.first.forEach { infos.u64(it) }
            infos.u32(0) // F32
            infos.u64(offset)
            offset = aligned(offset + tensor.second.size * 4L)
        }
        val head = Out().apply { bytes.write("GGUF".toByteArray()); u32(3); u64(tensors.size.toLong()); u64(kvCount) }
        val out = Out()
        out.bytes.write(head.bytes.toByteArray()); out.bytes.write(kv.bytes.toByteArray()); out.bytes.write(infos.bytes.toByteArray())
        out.pad()
        for ((_, tensor) in tensors) { tensor.second.forEach { out.f32(it) }; out.pad() }
        file.writeBytes(out.bytes.toByteArray())
        return file
    }

    private fun aligned(n: Long) = (n + ALIGN - 1) / ALIGN * ALIGN

    private class Out {
        val bytes = ByteArrayOutputStream()
        private fun le(size: Int, put: ByteBuffer.() -> Unit) =
            bytes.write(ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(put).array())
        fun u32(v: Int) = le(4) { putInt(v) }
        fun u64(v: Long) = le(8) { putLong(v) }
        fun f32(v: Float) = le(4) { putFloat(v) }
        fun str(s: String) = s.toByteArray().let { u64(it.size.toLong()); bytes.write(it) }
        fun pad() = repeat((aligned(bytes.size().toLong()) - bytes.size()).toInt()) { bytes.write(0) }
    }

    private const val UINT32 = 4
    private const val INT32 = 5
    private const val FLOAT32 = 6
    private const val STRING = 8
    private const val ARRAY = 9
}
