/*
 * Builds a prompt from the user's text plus any stored role style samples. It streams a character
 * generation request and appends each delta into the result field as it arrives. Afterwards, on
 * the main thread, it replaces that text with the extracted JSON array, clears it when the refusal
 * phrase appears, or toasts the error. It suspends and must run inside a coroutine.
 */
package com.example.danmaku.app.service

import android.os.Handler
import android.widget.EditText
import android.widget.Toast
import com.example.danmaku.app.data.api.AiCharacterService
import com.example.danmaku.app.utils.RolePromptManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun generateStyle(service: DanmakuService, etAiPrompt: EditText, etAiResult: EditText) {
    var prompt = etAiPrompt.text?.toString() ?: ""
    val styleSamples = RolePromptManager.getStyleSamples(service)
    // Samples are appended only when they are non-blank and not an empty JSON array.
    if (styleSamples.isNotBlank() && styleSamples != "[]") {
        prompt += "\n\n角色风格样例（仅作参考，务必输出纯JSON数组）：\n$styleSamples"
    }
    val aiService = AiCharacterService("YOUR_AI_CHARACTER_API_KEY")
    // The result field is cleared first, because the stream only appends to it.
    withContext(Dispatchers.Main) {
        etAiResult.setText("")
    }
    val result = aiService.generateCharactersStream(
        "cn",
        prompt,
        { delta ->
            Handler(service.mainLooper).post {
                etAiResult.append(delta)
            }
        }
    )
    
    withContext(Dispatchers.Main) {
        if (result.isSuccess) {
            // The final text is read back from the field, which holds the accumulated deltas, not
            // from result.
            var resultText = etAiResult.text?.toString() ?: ""
            if (resultText.contains("这个话题不太合适呢")) {
                Toast.makeText(
                    service,
                    "这个话题不太合适呢，我们聊点别的吧~",
                    Toast.LENGTH_SHORT
                ).show()
                etAiResult.setText("")
            } else {
                // Only the JSON array part of the streamed reply is kept in the field.
                resultText = service.extractJsonArray(resultText)
                etAiResult.setText(resultText)
            }
        } else {
            // On failure the partially streamed text is left in place and only the exception
            // message is shown.
            Toast.makeText(
                service,
                "生成失败: ${result.exceptionOrNull()?.message}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
