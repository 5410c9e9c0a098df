/*
 * Draws a grey full-circle track with a blue arc over it covering the filled fraction, and an
 * optional icon in the centre. setProgress stores the fraction, either at once or through an
 * animator that updates it on every frame. setIcon replaces the centre drawable. Both trigger a
 * redraw, and onDraw works out the ring's square from the view's current size on each pass.
 */
package velvitro.reader_kotlin.ui.challenges.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

/** A ring filled to progress / max, with an icon in its middle. */
class ProgressCircleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * 8 dp in pixels, used as the stroke width of both paints and as the inset of the ring.
     */
    private val stroke = resources.displayMetrics.density * 8
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke; color = Color.LTGRAY
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The round cap makes the ends of the progress arc rounded.
        style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND; color = Color.rgb(0x1E, 0x88, 0xE5)
    }
    private val oval = RectF()
    /**
     * Kept between 0 and 1 by setProgress; onDraw turns it into degrees of sweep.
     */
    private var fraction = 0f
    private var icon: Drawable? = null

    /** Fills the ring to progress / max (at most full; empty when max is not positive). */
    fun setProgress(progress: Float, max: Float, animate: Boolean) {
        // For example, 30 of 60 gives 0.5, 90 of 60 is clamped to 1, and a max of 0 gives 0.
        val target = if (max > 0f) (progress / max).coerceIn(0f, 1f) else 0f
        if (animate) {
            // The animation starts from the fraction on screen now, so a later call continues from
            // wherever an earlier animation left the ring.
            ValueAnimator.ofFloat(fraction, target).apply {
                addUpdateListener { fraction = it.animatedValue as Float; invalidate() }
            }.start()
        } else {
            fraction = target
            invalidate()
        }
    }

    fun setIcon(drawable: Drawable?) {
        icon = drawable
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The ring fits the shorter side. A 200 × 100 view gives a 100 px ring, centred
        // horizontally.
        val size = minOf(width, height).toFloat()
        // Inset by half the stroke so the stroke's outer edge stays inside the square. With an 8
        // px stroke, the 100 px square above gives an oval from 54 to 146 across.
        val left = (width - size) / 2 + stroke / 2
        val top = (height - size) / 2 + stroke / 2
        oval.set(left, top, left + size - stroke, top + size - stroke)
        canvas.drawArc(oval, 0f, 360f, false, trackPaint)
        // -90° starts the arc at the top, and a positive sweep runs clockwise. A fraction of 0.25
        // sweeps 90°.
        canvas.drawArc(oval, -90f, 360f * fraction, false, progressPaint)
        icon?.let {
            // The icon's square is half the ring's size. A 100 px ring gives 25 px on each side of
            // the centre.
            val half = (size / 4).toInt()
            it.setBounds(width / 2 - half, height / 2 - half, width / 2 + half, height / 2 + half)
            it.draw(canvas)
        }
    }
}
