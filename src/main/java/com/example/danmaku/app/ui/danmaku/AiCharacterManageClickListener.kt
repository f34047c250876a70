/*
 * Each click forwards the clicked view, plus the item view, name, activity, description and image
 * view captured at construction, to AiCharacterManageActivity.onClickFromLambda.
 */
package com.example.danmaku.app.ui.danmaku

import android.view.View
import android.widget.ImageView

/** 把点击事件连同捕获的视图和文本转交给 AiCharacterManageActivity 处理 */
class AiCharacterManageClickListener(
    val itemView: View,
    val name: String,
    val activity: AiCharacterManageActivity,
    val description: String,
    val imageView: ImageView
) : View.OnClickListener {

    override fun onClick(view: View) {
        AiCharacterManageActivity.onClickFromLambda(itemView, name, activity, description, imageView, view)
    }
}
