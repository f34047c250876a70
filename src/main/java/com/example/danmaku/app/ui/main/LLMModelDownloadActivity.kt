/*
 * Downloads a .gguf model file over HTTP(S) into the app's private models directory and records
 * its absolute path in shared preferences. A button click validates the URL and calls
 * startDownload, which locks the UI and launches a coroutine. That coroutine runs downloadModel on
 * the IO dispatcher, which streams bytes into a ".part" file, posting progress to the main thread
 * as it goes, and then renames the file into place. The success or failure branch then restores
 * the UI, and only success calls saveModelPath. onDestroy cancels the shared downloadJob.
 */
package com.example.danmaku.app.ui.main

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LLMModelDownloadActivity : BaseActivity() {

    private lateinit var etUrl: EditText
    private lateinit var btnDownload: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvStatus: TextView
    /**
     * Holds the running download so onDestroy can cancel it; each click overwrites it, though the
     * disabled button blocks a second click until the first finishes.
     */
    private var downloadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_llm_model_download)

        etUrl = findViewById(R.id.et_model_url)
        btnDownload = findViewById(R.id.btn_download)
        progressBar = findViewById(R.id.progress_download)
        tvStatus = findViewById(R.id.tv_download_status)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        btnDownload.setOnClickListener {
            // Only the scheme prefix is checked here; a malformed host or path fails later, in the
            // URL constructor or on connect, and shows up in the failure branch.
            val url = etUrl.text.toString().trim()
            if (url.isEmpty()) {
                Toast.makeText(this, "请输入模型下载地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                Toast.makeText(this, "请输入有效的 http 或 https 地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startDownload(url)
        }
    }

    private fun startDownload(url: String) {
        btnDownload.isEnabled = false
        progressBar.visibility = View.VISIBLE
        // Stays indeterminate until a content length is known and the first progress update
        // arrives.
        progressBar.isIndeterminate = true
        tvStatus.text = "正在连接..."

        downloadJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                val file = downloadModel(url)
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnDownload.isEnabled = true
                    tvStatus.text = "下载完成：${file.name}"
                    // Also runs when downloadModel returned an already existing file, so the
                    // stored path is refreshed without any network traffic.
                    saveModelPath(file.absolutePath)
                    Toast.makeText(
                        this@LLMModelDownloadActivity,
                        "模型已保存到 ${file.absolutePath}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // Catches every exception from downloadModel, including I/O errors, bad URLs and a
                // failed rename, and shows its message.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnDownload.isEnabled = true
                    tvStatus.text = "下载失败：${e.message}"
                    Toast.makeText(this@LLMModelDownloadActivity, "下载失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private suspend fun downloadModel(urlString: String): File {
        return withContext(Dispatchers.IO) {
            // 保存到应用私有目录 files/models/
            val modelsDir = File(filesDir, DIRECTORY_MODELS)
            if (!modelsDir.exists()) modelsDir.mkdirs()

            val urlFileName = urlString.substringAfterLast("/")
            val fileName = if (urlFileName.endsWith(".gguf")) urlFileName else "model-${System.currentTimeMillis()}.gguf"
            val file = File(modelsDir, fileName)
            // Bytes go to the ".part" file first, so a file under the final name only appears once
            // its download has finished.
            val partFile = File(modelsDir, "$fileName.part")

            // Only the final name is checked, so a timestamped fallback name never matches and is
            // always downloaded again.
            if (file.exists()) {
                withContext(Dispatchers.Main) {
                    tvStatus.text = "文件已存在，跳过下载"
                }
                return@withContext file
            }

            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 30_000
            connection.readTimeout = 60_000
            try {
                connection.connect()

                // HttpURLConnection returns -1 when the length is unknown or exceeds Int range,
                // and then progress updates are skipped.
                val totalSize = connection.contentLength
                var downloadedSize = 0L

                connection.inputStream.use { input ->
                    FileOutputStream(partFile).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            downloadedSize += bytesRead
                            // 大约每下载 1MB 刷新一次进度
                            if (totalSize > 0 && downloadedSize % (1024 * 1024) < 8192) {
                                // For example, 52,428,800 bytes of 209,715,200 gives 25.
                                val progress = (downloadedSize * 100 / totalSize).toInt()
                                // This switch to the main thread is also where a cancelled job
                                // stops the loop.
                                withContext(Dispatchers.Main) {
                                    progressBar.isIndeterminate = false
                                    progressBar.max = 100
                                    progressBar.progress = progress
                                    tvStatus.text = "下载中 ${progress}% (${downloadedSize / 1024 / 1024}MB / ${totalSize / 1024 / 1024}MB)"
                                }
                            }
                        }
                    }
                }
            } finally {
                // Runs on both success and error, after the streams have been closed.
                connection.disconnect()
            }
            // The rename happens only after the streams are closed and the connection has been
            // released.
            if (!partFile.renameTo(file)) throw IOException("无法保存模型文件")
            file
        }
    }

    private fun saveModelPath(path: String) {
        // Private preferences; apply writes asynchronously, and the key holds the absolute file
        // path.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODEL_PATH, path)
            .apply()
    }

    override fun onDestroy() {
        // Cancelling here stops the coroutine's UI updates from running after the views have been
        // destroyed.
        downloadJob?.cancel()
        super.onDestroy()
    }

    companion object {
        const val PREFS_NAME = "llm_model_prefs"
        const val KEY_MODEL_PATH = "model_path"
        private const val DIRECTORY_MODELS = "models"
    }
}
