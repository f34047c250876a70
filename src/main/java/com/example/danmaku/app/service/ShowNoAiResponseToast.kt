/*
 * Shows a short toast telling the user the AI returned nothing.
 */
package com.example.danmaku.app.service

import android.widget.Toast

internal fun showNoAiResponseToast(service: DanmakuService) { Toast.makeText(service, "AI未返回内容", Toast.LENGTH_SHORT).show() }
