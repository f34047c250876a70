package com.belbelio.aichat.internal

import android.content.Context
import com.belbelio.aichat.InferenceEngine
import de.kherud.llama.InferenceParameters
import de.kherud.llama.LlamaModel
import de.kherud.llama.ModelParameters
import de.kherud.llama.Pair
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The engine on llama.cpp (de.kherud:llama). One model at a time; loading, generating and freeing
 * take turns, so a model is never freed while a reply is generated with it.
 */
internal class InferenceEngineImpl private constructor() : InferenceEngine {

    companion object {
        /** Tokens of context: the prompt and the reply together. */
        private const val CONTEXT_SIZE = 4096

        @Volatile
        private var instance: InferenceEngineImpl? = null

        fun getInstance(context: Context): InferenceEngineImpl {
            return instance ?: synchronized(this) {
                instance ?: InferenceEngineImpl().also { instance = it }
            }
        }
    }

    private val model = AtomicReference<LlamaModel?>()
    private val turns = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override suspend fun loadModel(pathToModel: String) {
        withContext(Dispatchers.IO) {
            turns.withLock {
                if (!File(pathToModel).isFile) throw FileNotFoundException(pathToModel)
                model.getAndSet(null)?.close()
                model.set(LlamaModel(ModelParameters().setModel(pathToModel).setCtxSize(CONTEXT_SIZE)))
            }
        }
    }

    override fun sendUserPrompt(message: String): Flow<String> = flow {
        turns.withLock {
            val loaded = model.get() ?: throw IllegalStateException("No model loaded")
            // the model's own chat template turns the message into its prompt
            val prompt = loaded.applyTemplate(
                InferenceParameters("").setMessages(null, listOf(Pair("user", message)))
            )
            val tokens = loaded.generate(InferenceParameters(prompt)).iterator()
            var finished = false
            try {
                while (tokens.hasNext()) {
                    emit(tokens.next().text)
                }
                finished = true
            } finally {
                // a collector that stops early (cancelled) stops the generation too
                if (!finished) tokens.cancel()
            }
        }
    }.flowOn(Dispatchers.IO)

    override fun destroy() {
        val loaded = model.getAndSet(null) ?: return
        scope.launch { turns.withLock { loaded.close() } }
    }
}
