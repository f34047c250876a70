/*
 * Turns a typed character description into saved AI characters. It adds any stored style samples
 * to the input and sends a streaming generation request on the IO dispatcher, collecting each
 * chunk into one builder. When the stream ends, control moves to the main dispatcher. There a
 * failed result, a fixed refusal phrase or empty output each ends with a toast. Otherwise the
 * outermost bracketed span is parsed as a JSON array and, if it holds any entries, saved through
 * RolePromptManager before the screen closes. The coroutine scope belongs to the activity and is
 * cancelled in onDestroy.
 */
package com.example.danmaku.app.ui.danmaku

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.data.api.AiCharacterService
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.RolePromptManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class AiDanmakuActivity : BaseActivity() {
    
    // 协程作用域，使用SupervisorJob避免一个子协程失败影响其他协程
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置状态栏
        setupStatusBar()
        
        setContentView(R.layout.activity_ai_danmaku)
        
        initViews()
    }
    
    private fun initViews() {
        // Safe calls mean a view id missing from the layout just skips wiring that listener
        // instead of throwing.
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener {
            finish()
        }
        
        findViewById<TextView>(R.id.tv_title)?.text = "AI弹幕设置"
        
        findViewById<Button>(R.id.btn_generate_ai)?.setOnClickListener {
            generateAiCharacter()
        }
    }
    
    private fun generateAiCharacter() {
        // The input is trimmed, so whitespace-only text counts as empty and is rejected before any
        // request starts.
        val characterInput = findViewById<EditText>(R.id.et_ai_character)?.text.toString().trim()
        if (characterInput.isEmpty()) {
            FixedToast.showShort(this, "请输入角色信息")
            return
        }
        
        FixedToast.showShort(this, "正在生成AI角色...")
        
        // 使用协程在IO线程执行网络请求
        activityScope.launch(Dispatchers.IO) {
            try {
                // 读取风格样例库
                val styleSampleJson = RolePromptManager.getStyleSamples(this@AiDanmakuActivity)
                
                // 拼接风格样例到用户输入
                var finalPrompt = characterInput
                // Samples are added only when they hold something other than an empty array, so a
                // stored "[]" leaves the prompt exactly as typed.
                if (styleSampleJson.isNotBlank() && styleSampleJson != "[]") {
                    finalPrompt += "\n\n" + "角色风格样例（仅作参考，务必输出纯JSON数组）：\n" + styleSampleJson
                }
                
                val aiCharacterService = AiCharacterService("YOUR_API_KEY")
                
                // 使用流式生成方法
                val result = StringBuilder()
                // The callback appends every chunk to result, and the returned Result is checked
                // only after streaming finishes, so success is judged on the whole text.
                val streamResult = aiCharacterService.generateCharactersStream(
                    sysLanguage = "cn",
                    userText = finalPrompt
                ) { chunk ->
                    result.append(chunk)
                    // 在主线程记录生成进度
                    Handler(Looper.getMainLooper()).post {
                        // The main-thread post only logs progress and does not touch the
                        // accumulated text or the UI.
                        Log.d("AiDanmakuActivity", "生成中: $chunk")
                    }
                }
                
                // 在主线程更新UI
                withContext(Dispatchers.Main) {
                    // Failure is checked before the text, so any partial chunks collected before
                    // an error are dropped.
                    if (streamResult.isFailure) {
                        FixedToast.showShort(this@AiDanmakuActivity, "生成失败: ${streamResult.exceptionOrNull()?.message}")
                        return@withContext
                    }
                    
                    // 检查是否触发敏感词回复
                    val resultStr = result.toString()
                    // This is a plain substring match, so the refusal phrase anywhere in the
                    // output stops parsing and saving.
                    if (resultStr.contains("这个话题不太合适呢")) {
                        FixedToast.showShort(this@AiDanmakuActivity, "这个话题不太合适呢，我们聊点别的吧~")
                        return@withContext
                    }
                    
                    // 处理生成结果
                    if (resultStr.isNotEmpty()) {
                        // 提取JSON数组部分
                        val extractedJson = extractJsonArray(resultStr)
                        
                        // 保存生成的角色
                        try {
                            // Text that is not a valid array throws here and lands in the catch
                            // below, which reports a format error instead of saving.
                            val characterArray = JSONArray(extractedJson)
                            if (characterArray.length() > 0) {
                                // The re-serialized parsed array is stored rather than the raw
                                // reply, so surrounding prose never reaches storage.
                                RolePromptManager.saveCustom(this@AiDanmakuActivity, characterArray.toString())
                                
                                FixedToast.showShort(this@AiDanmakuActivity, "AI角色生成成功！已保存${characterArray.length()}个角色")
                                // The screen closes only after a successful save; every other
                                // branch leaves it open so the user can edit and retry.
                                finish()
                            } else {
                                FixedToast.showShort(this@AiDanmakuActivity, "未生成有效角色")
                            }
                        } catch (e: Exception) {
                            Log.e("AiDanmakuActivity", "保存角色失败", e)
                            FixedToast.showShort(this@AiDanmakuActivity, "角色数据格式错误")
                        }
                    } else {
                        FixedToast.showShort(this@AiDanmakuActivity, "生成结果为空")
                    }
                }
            } catch (e: Exception) {
                // 在主线程显示错误信息
                withContext(Dispatchers.Main) {
                    // This catch covers errors thrown while reading samples or calling the
                    // service, and it switches to the main dispatcher before showing the toast.
                    Log.e("AiDanmakuActivity", "生成AI角色失败", e)
                    FixedToast.showShort(this@AiDanmakuActivity, "生成失败: ${e.message}")
                }
            }
        }
    }
    
    // 从文本中提取JSON数组
    private fun extractJsonArray(text: String): String {
        // 查找最外层的数组，找不到时原样返回
        val startIndex = text.indexOf('[')
        val endIndex = text.lastIndexOf(']')
        // The span runs from the first '[' to the last ']'. For example, "Here: [{"a":1}] ok"
        // gives "[{"a":1}]". If ']' comes before '[', the whole text is returned and the parse
        // fails.
        if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
            return text.substring(startIndex, endIndex + 1)
        }
        return text
    }

    /**
     * Cancelling the scope stops a pending request from updating the UI or saving after the
     * activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 取消所有协程
        activityScope.cancel()
    }
}
