package com.evmerel.wifiexplorer.utils.speedometer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.evmerel.wifiexplorer.R

/**
 * A gauge: a grey 240 degree arc, a colorPrimary arc filled to current / max, and the current
 * number in the middle.
 */
class GpsSpeedometerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var maxValue = 100f
    private var currentValue = 0

    private val density = resources.displayMetrics.density
    private val strokeWidth = 14f * density
    private val arcRect = RectF()

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@GpsSpeedometerView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.divider)
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@GpsSpeedometerView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.colorPrimary)
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.textPrimary)
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    fun setMaxNumber(max: Float) {
        maxValue = max
        invalidate()
    }

    fun setCurrentNumber(value: Int) {
        currentValue = value
        invalidate()
    }

    fun getCurrentNumber(): Int = currentValue

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val defaultSize = (200 * density).toInt()
        val width = resolveSize(defaultSize, widthMeasureSpec)
        val height = resolveSize(defaultSize, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentWidth = (width - paddingLeft - paddingRight).toFloat()
        val contentHeight = (height - paddingTop - paddingBottom).toFloat()
        val size = minOf(contentWidth, contentHeight) - strokeWidth
        if (size <= 0f) return

        val centerX = paddingLeft + contentWidth / 2f
        val centerY = paddingTop + contentHeight / 2f
        val radius = size / 2f
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)

        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, backgroundPaint)

        val fraction = if (maxValue > 0f) (currentValue / maxValue).coerceIn(0f, 1f) else 0f
        if (fraction > 0f) {
            canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * fraction, false, progressPaint)
        }

        textPaint.textSize = radius * 0.5f
        val textY = centerY - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(currentValue.toString(), centerX, textY, textPaint)
    }

    companion object {
        private const val START_ANGLE = 150f
        private const val SWEEP_ANGLE = 240f
    }
}
