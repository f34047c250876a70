/*
 * A text view that claims a touch only when it starts on the drawn text, so touches elsewhere
 * reach the views underneath. ACTION_DOWN records the start point and tests it against the text
 * box. ACTION_MOVE marks a drag once movement passes the touch slop and stops consuming from then
 * on. ACTION_UP clicks unless a drag was seen. onMeasure lets the text decide the width.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.appcompat.widget.AppCompatTextView

class DanmakuTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Device-scaled distance in pixels. A move within it on both axes still counts as a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var initialX = 0f
    private var initialY = 0f
    /**
     * Reset on every ACTION_DOWN, set on ACTION_MOVE, and read on ACTION_UP to decide whether to
     * click.
     */
    private var isDragging = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = event.x
                initialY = event.y
                isDragging = false

                // 直接在onTouchEvent中检查文字区域，如果在文字内容区域内消耗事件，否则不消耗让事件穿透
                val text = this.text.toString()
                val textPaint = paint
                val textBounds = Rect()
                // getTextBounds measures the whole string as one line. Only its width and height
                // are used, anchored at the compound padding: with left padding 10 and text width
                // 80, x from 10 to 90 is consumed.
                textPaint.getTextBounds(text, 0, text.length, textBounds)

                val textStartX = compoundPaddingLeft.toFloat()
                val textStartY = compoundPaddingTop.toFloat()

                val touchX = event.x
                val touchY = event.y

                // 如果触摸点在文字内容区域内，消耗事件
                // 如果不在，返回false让事件继续分发给后面的View
                val inTextArea = touchX >= textStartX &&
                               touchX <= textStartX + textBounds.width() &&
                               touchY >= textStartY &&
                               touchY <= textStartY + textBounds.height()

                // When the view returns false for ACTION_DOWN, Android sends it no more events
                // from that gesture, so a miss here passes the whole gesture on.
                return inTextArea
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = Math.abs(event.x - initialX)
                val deltaY = Math.abs(event.y - initialY)
                
                // 如果移动距离较大，不处理此事件，让事件穿透到后面的View
                if (deltaX > touchSlop || deltaY > touchSlop) isDragging = true
                // With slop 16, a move of dx 20 returns false and flags a drag, so the later
                // ACTION_UP skips the click.
                return deltaX <= touchSlop && deltaY <= touchSlop
            }
            MotionEvent.ACTION_UP -> {
                // 在ACTION_UP时直接处理点击事件
                if (!isDragging) performClick()
                // ACTION_UP is always consumed, whether or not a click fired.
                return true
            }
        }
        // Other actions, such as ACTION_CANCEL, get the default TextView handling.
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        // 调用超类的performClick，它会调用OnClickListener的onClick方法
        return super.performClick()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 让文字宽度完全由内容决定，不受容器限制
        val wrapContentMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        super.onMeasure(wrapContentMeasureSpec, heightMeasureSpec)
    }
}
