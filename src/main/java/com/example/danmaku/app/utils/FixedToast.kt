/*
 * Shows toasts that use a custom layout holding the app icon and the message; the short, long and
 * pink-text variants all pass into one private show. Before inflating, show moves to the
 * application context, swaps in the font-scale context from AppLocationApplication when one is
 * given, then sets the display density so that the screen width spans 390 density units. Failures
 * in those steps are swallowed, and the toast is still shown with whatever context and metrics are
 * left.
 */
package com.example.danmaku.app.utils

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.example.danmaku.AppLocationApplication
import com.example.danmaku.R

object FixedToast {
    fun showShort(context: Context, message: CharSequence) {
        show(context, message, Toast.LENGTH_SHORT)
    }

    fun showLong(context: Context, message: CharSequence) {
        show(context, message, Toast.LENGTH_LONG)
    }

    fun showShortPink(context: Context, message: CharSequence) {
        // Same as showShort but with the message text in the pink colour given here; showLongPink
        // does the same for the long duration.
        show(context, message, Toast.LENGTH_SHORT, Color.parseColor("#FF5FA2"))
    }

    fun showLongPink(context: Context, message: CharSequence) {
        show(context, message, Toast.LENGTH_LONG, Color.parseColor("#FF5FA2"))
    }

    private fun show(context: Context, message: CharSequence, duration: Int, textColor: Int? = null) {
        // An Application is used as is; any other context is swapped for its application context,
        // so the toast never keeps an Activity.
        val fixedContext = if (context is Application) context else context.applicationContext
        var toastContext: Context = fixedContext
        
        // If this lookup throws or returns null, toastContext stays the plain application context.
        try {
            (fixedContext as? AppLocationApplication)?.getFixedFontScaleContext(fixedContext)?.let {
                toastContext = it
            }
        } catch (e: Exception) {}

        try {
            val appContext = toastContext.applicationContext
            if (appContext is AppLocationApplication) {
                val metrics = toastContext.resources.displayMetrics
                val wm = toastContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val realMetrics = DisplayMetrics()
                wm.defaultDisplay.getMetrics(realMetrics)
                // A 1080 px wide screen gives scale 1080 / 390 ≈ 2.77 and densityDpi (2.77 ×
                // 160).toInt() = 443.
                val scale = realMetrics.widthPixels / 390f
                // These fields are set in place on the metrics object from toastContext's
                // resources.
                metrics.density = scale
                metrics.scaledDensity = scale
                metrics.densityDpi = (scale * 160).toInt()
            }
        } catch (e: Exception) {}

        val toast = Toast(toastContext)
        val view = LayoutInflater.from(toastContext).inflate(R.layout.custom_toast, null)
        
        val icon = view.findViewById<ImageView>(R.id.toast_icon)
        try {
            val appInfo = toastContext.packageManager.getApplicationInfo(toastContext.packageName, 0)
            icon.setImageDrawable(toastContext.packageManager.getApplicationIcon(appInfo))
        } catch (e: Exception) {
            icon.visibility = View.GONE
        }

        val textView = view.findViewById<TextView>(R.id.toast_text)
        textView.text = message
        // With null the text keeps the colour from custom_toast.
        if (textColor != null) {
            textView.setTextColor(textColor)
        }

        toast.view = view
        toast.duration = duration
        
        // 将 Toast 放在底部居中，并向上偏移 100 像素
        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 100)
        
        toast.show()
    }
}
