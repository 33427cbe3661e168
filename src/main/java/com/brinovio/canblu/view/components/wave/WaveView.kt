/*
 * Draws concentric stroked rings, centred in the view, that drift outward as a looping pulse and
 * fade as they near the edge. start and stop toggle visibility and the looping animator. If start
 * is called before the view has a size, it is deferred through startPending and replayed from
 * onSizeChanged, which also derives the centre, the outer radius and the ring spacing. The
 * animator writes waveRadiusOffset, whose setter requests a redraw, and onDraw lays out rings from
 * baseRadius plus that offset in steps of ringSpacing.
 */
package com.brinovio.canblu.view.components.wave

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.ANTI_ALIAS_FLAG
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.brinovio.canblu.R

@SuppressLint("CanvasSize")
class WaveView(context: Context, set: AttributeSet?) : View(context, set, 0) {

    private var baseRadius = 70f

    private var maxRadius = 1f

    @ColorInt
    private var waveColor: Int = 0

    private var strokeWidth: Float = 0f

    /**
     * onSizeChanged replaces this with a third of the gap between baseRadius and maxRadius.
     */
    private var ringSpacing = 10.0f

    private var startPending = false

    private var sizeKnown = false

    private var center = PointF(0f, 0f)

    private var paint = Paint()

    private var animator: ValueAnimator? = null

    private var waveRadiusOffset = 0f
        set(value) {
            field = value
            postInvalidateOnAnimation()
        }

    init {
        context.obtainStyledAttributes(
            set,
            R.styleable.WaveView
        ).apply {
            try {
                waveColor = getColor(
                    R.styleable.WaveView_WaveView_waveColor,
                    Color.TRANSPARENT
                )
                strokeWidth = getDimension(R.styleable.WaveView_WaveView_strokeWidth, 0f)
                baseRadius = getDimension(R.styleable.WaveView_WaveView_baseRadius, 50f)
            } catch (e: Exception) {
            } finally {
                recycle()
            }
        }

        initPaint()
    }

    fun initPaint() {
        paint = Paint(ANTI_ALIAS_FLAG).apply {
            color = waveColor
            // The alpha set here is overwritten for each ring in onDraw.
            alpha = (0.0f * 255).toInt()
            strokeWidth = this@WaveView.strokeWidth
            style = Paint.Style.STROKE
        }
    }

    fun start() {
        this.isVisible = true
        if (!sizeKnown) {
            startPending = true
            return
        }

        animator?.let {
            // A running animator means start has already taken effect, so no second animator is
            // created.
            if (it.isRunning) return
        }

        // The offset loops from 0 to one ring spacing every 640 ms; at the top of the loop each
        // ring sits where the next ring out stood at 0, so the restart does not jump.
        animator = ValueAnimator.ofFloat(0f, ringSpacing).apply {
            addUpdateListener { waveRadiusOffset = it.animatedValue as Float }
            duration = 640
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    fun stop() {
        this.isVisible = false
        animator?.end()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Concentric rings fade out as they approach the outer radius
        var radius = baseRadius + waveRadiusOffset
        while (radius < maxRadius) {
            // For example, with baseRadius 50 and maxRadius 150, a ring at radius 100 gets alpha
            // 255 - 127 = 128. The loop runs only while radius is below maxRadius and not below
            // baseRadius, so the divisor is positive here.
            paint.alpha = 255 - (255 * ((radius - baseRadius) / (maxRadius - baseRadius))).toInt()
            canvas.drawCircle(center.x, center.y, radius, paint)
            radius += ringSpacing
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        center.set(width / 2f, height / 2f)
        maxRadius = width / 2f
        // For example, width 300 with baseRadius 50 gives centre x 150, maxRadius 150 and
        // ringSpacing 33.3, so three rings fit at offset 0. If half the width is not above
        // baseRadius, no ring is drawn.
        ringSpacing = (maxRadius - baseRadius) / 3
        sizeKnown = true
        if (startPending) start().also { startPending = false }
    }

    fun setWaveColor(@ColorRes color: Int) {
        // The argument is a color resource id, resolved against the context before the paint is
        // rebuilt with it.
        waveColor = ContextCompat.getColor(context, color)
        initPaint()
    }
}
