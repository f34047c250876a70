/*
 * Shows a share card for a clone, built from the name, share code and avatar URL extras, and
 * offers two actions: copying the code and sending the card as an image. Sending renders the
 * on-screen card view into a bitmap and writes it as a JPEG into the app cache. It then exposes
 * that file through a FileProvider content URI and opens the system chooser with the image and a
 * text line. Rendering remeasures the card outside the normal layout pass, so the parent's layout
 * and the scroll position are restored afterwards.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.FileProvider

import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageLoader

import java.io.File
import java.io.FileOutputStream

class AiCloneShareActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_ai_clone_share)
        initViews()
    }

    private fun initViews() {
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        val ivAvatar = findViewById<ImageView>(R.id.iv_share_avatar)
        val tvName = findViewById<TextView>(R.id.tv_share_name)
        val tvCode = findViewById<TextView>(R.id.tv_share_code)
        val btnCopy = findViewById<LinearLayout>(R.id.btn_copy_code)
        val btnSend = findViewById<LinearLayout>(R.id.btn_send_to_friend)

        val cloneName = intent.getStringExtra("clone_name") ?: "星辰"
        val shareCode = intent.getStringExtra("share_code") ?: "STAR-2024-XK8P"
        val avatarUrl = intent.getStringExtra("user_avatar_url")

        tvName.text = cloneName
        tvCode.text = shareCode
        if (!avatarUrl.isNullOrBlank()) {
            ImageLoader.loadImage(this, avatarUrl, ivAvatar, R.drawable.avater)
        } else {
            ivAvatar.setImageResource(R.drawable.avater)
        }
        ivAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND
        ivAvatar.clipToOutline = true

        ivBack.setOnClickListener { finish() }
        btnCopy.setOnClickListener {
            copyToClipboard(shareCode)
            FixedToast.showShort(this, "已复制到剪贴板")
        }
        btnSend.setOnClickListener {
            // 直接将分享卡片作为图片分享给好友（拉起系统分享面板）
            sendCardToFriend(cloneName, shareCode)
        }
    }

    private fun sendCardToFriend(cloneName: String, shareCode: String) {
        // Returns silently if the layout has no card view.
        val cardRoot = findViewById<View>(R.id.layout_share_card) ?: return
        // The parent and a ScrollView grandparent are both optional; whichever is missing, the
        // relayout or scroll restore that needs it is skipped.
        val linearLayout = (cardRoot.parent as? View)
        val scrollView = linearLayout?.parent as? ScrollView
        val savedScrollY = scrollView?.scrollY ?: 0

        val bitmap = createBitmapFromView(cardRoot)
        if (bitmap == null) {
            FixedToast.showShort(this, "生成卡片失败")
            return
        }

        // This is posted so it runs after the click handling. The forced measure and layout in
        // createBitmapFromView leave the card sized for the bitmap, and a fresh layout pass plus
        // the saved scrollY put the screen back.
        linearLayout?.post {
            linearLayout.requestLayout()
            scrollView?.scrollTo(0, savedScrollY)
        }

        val shareDir = File(cacheDir, "share").apply { if (!exists()) mkdirs() }
        // The timestamp makes each send a new file, so an image from an earlier share is not
        // overwritten while another app may still be reading it.
        val imageFile = File(shareDir, "clone_share_${System.currentTimeMillis()}.jpg")
        // use closes the stream even if compress throws; JPEG quality is 90 out of 100.
        FileOutputStream(imageFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        // The authority must match a provider declared for this package whose paths cover
        // cache/share, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            this,
            "${packageName}.fileprovider",
            imageFile
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(
                Intent.EXTRA_TEXT,
                "我的AI分身：$cloneName，分享码 $shareCode，快来体验吧～"
            )
            // This grants the receiving app read access to the content URI; without it, the target
            // cannot open the image.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, "发送给好友"))
    }

    private fun createBitmapFromView(view: View): Bitmap? {
        // Width is fixed at screen width minus 96 px (1080 px gives 984) and height is unbounded,
        // so the bitmap holds the whole card even if part of it is scrolled off screen.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(resources.displayMetrics.widthPixels - 96, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthSpec, heightSpec)
        // Laying out at the origin makes the draw below start at the bitmap's top-left corner.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    private fun copyToClipboard(text: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label share_code only describes the clip; the clip holds the code as plain text.
        cm.setPrimaryClip(ClipData.newPlainText("share_code", text))
    }
}
