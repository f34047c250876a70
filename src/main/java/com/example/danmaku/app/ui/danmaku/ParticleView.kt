/*
 * Draws a one-shot burst of 20 colored dots that fly out from a point just above the view's center
 * and then vanish. explode() builds the particles from the view's current width and height, then
 * animateParticles() runs an 800 ms animator. On each frame, the animator's listener moves every
 * dot along a straight line toward its target and invalidates, so onDraw paints whatever is in the
 * shared particle list. Call explode() only after layout, because a zero size puts the burst at
 * the top-left corner.
 */
package com.example.danmaku.app.ui.danmaku

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import com.example.danmaku.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class ParticleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    
    /**
     * Rebuilt by each explode() and emptied on the animation's last frame, so onDraw paints
     * nothing between bursts.
     */
    private val particles = mutableListOf<Particle>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Only one animator is kept; starting a new burst replaces it.
     */
    private var animator: ValueAnimator? = null
    
    private val colors = listOf(
        R.color.pink_primary,
        R.color.pink_light,
        R.color.particle_yellow,
        R.color.white
    )
    
    data class Particle(
        val startX: Float,
        val startY: Float,
        val targetX: Float,
        val targetY: Float,
        val color: Int,
        val size: Float
    ) {
        // Current position, moved from the start point toward the target by the update listener.
        var x: Float = startX
        var y: Float = startY
    }
    
    fun explode() {
        particles.clear()
        
        val centerX = width / 2f
        // The origin sits 50 pixels above the true center.
        val centerY = height / 2f - 50
        
        for (i in 0 until 20) {
            // Evenly spaced steps of 2π/20 (18°) plus up to 0.3 radians of jitter; for example, i
            // = 5 gives an angle between π/2 and π/2 + 0.3.
            val angle = 2 * PI * i / 20 + Random.nextDouble() * 0.3
            // Each target lies 80 to 120 pixels from the origin.
            val distance = 80f + Random.nextFloat() * 40f
            val targetX = centerX + distance * cos(angle).toFloat()
            val targetY = centerY + distance * sin(angle).toFloat()
            
            val colorRes = colors[Random.nextInt(colors.size)]
            // If the color resource cannot be resolved, a fixed opaque ARGB value is used instead.
            val color = try {
                ContextCompat.getColor(context, colorRes)
            } catch (e: Exception) {
                0xFFFA8CBD.toInt()
            }
            
            particles.add(Particle(
                startX = centerX,
                startY = centerY,
                targetX = targetX,
                targetY = targetY,
                color = color,
                size = 8f + Random.nextFloat() * 4f
            ))
        }
        
        animateParticles()
    }
    
    private fun animateParticles() {
        // Cancelling first keeps a second animator from running over the same list when explode()
        // is called again mid-burst.
        animator?.cancel()
        
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 800
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                
                particles.forEach { particle ->
                    particle.x = particle.startX + (particle.targetX - particle.startX) * progress
                    particle.y = particle.startY + (particle.targetY - particle.startY) * progress
                }
                
                invalidate()
                
                // On the final frame the list is cleared and redrawn, so the dots disappear
                // instead of resting at their targets.
                if (progress >= 1f) {
                    particles.clear()
                    invalidate()
                }
            }
            start()
        }
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        particles.forEach { particle ->
            paint.color = particle.color
            canvas.drawCircle(particle.x, particle.y, particle.size, paint)
        }
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops frame updates once the view is no longer attached.
        animator?.cancel()
    }
}
