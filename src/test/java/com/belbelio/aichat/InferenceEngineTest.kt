package com.belbelio.aichat

import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The engine (llama.cpp) with the tiny model that [TinyGguf] writes. */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class InferenceEngineTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun loadsAGgufModelAndStreamsItsReplyTokenByToken() = runBlocking {
        val engine = AiChat.getInferenceEngine(RuntimeEnvironment.getApplication())
        engine.loadModel(TinyGguf.write(tmp.newFile("tiny.gguf")).path)

        val tokens = engine.sendUserPrompt("你好").take(5).toList()

        assertEquals(5, tokens.size)
        assertTrue(tokens.toString(), tokens.all { it.isNotEmpty() })
        engine.destroy()
    }
}
