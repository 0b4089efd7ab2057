/*
 * Draws one swatch of a colour panel: either a filled circle in the item's colour or two bitmaps
 * scaled to circle sizes, plus an outer ring or outer bitmap when selected. setColorItem stores
 * the item and the selection flag and invalidates, and onDraw resets the single shared Paint and
 * then picks the drawing path by the item's type. Radii and stroke width are fixed dp sizes
 * converted to pixels once in init, and both bitmaps are decoded once per view. Nothing is drawn
 * while no item is set, or when type is neither 0 nor 1.
 */
package com.meizu.flyme.toolbox.bizcore.flashlight

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.meizu.flyme.toolbox.R

class BreathingLightItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val paint = Paint()
    private val rect = RectF()
    private val strokeWidth: Float
    private val innerRadius: Float
    private val outerRadius: Float
    private val innerBitmap: Bitmap
    private val outerBitmap: Bitmap
    private val drawFilter: PaintFlagsDrawFilter

    private var colorItem: BreathingLightColorPanel.ColorBean? = null
    private var selected = false

    init {
        val res = context.resources
        val displayMetrics = res.displayMetrics
        // At a density of 3, the 2, 21 and 26 dp sizes become 6, 63 and 78 px.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2F, displayMetrics)
        innerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21F, displayMetrics)
        outerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26F, displayMetrics)
        innerBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_breathing_light_inner)
        outerBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_breathing_light_outer)
        // Clears no paint flags and adds anti-aliasing and bitmap filtering to every draw made
        // through the canvas while this filter is set.
        drawFilter = PaintFlagsDrawFilter(
            0,
            Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
    }

    private fun drawDot(canvas: Canvas, x: Float, y: Float, dotColor: Int) {
        paint.isAntiAlias = true
        paint.isDither = true
        paint.color = dotColor
        paint.isFilterBitmap = true
        if (selected) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            // A stroke straddles its path, so insetting the arc by half the width keeps the ring
            // inside outerRadius: with outerRadius 78 and stroke 6 the path radius is 75 and the
            // ink spans 72 to 78.
            val offset = strokeWidth / 2
            rect.set(
                x - outerRadius + offset,
                y - outerRadius + offset,
                x + outerRadius - offset,
                y + outerRadius - offset
            )
            canvas.drawArc(rect, 0F, 360F, false, paint)
        }
        // The shared paint must go back to FILL with zero width, or the inner circle would be
        // drawn as a ring when selected.
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0F
        canvas.drawCircle(x, y, innerRadius, paint)
    }

    private fun drawBitmaps(canvas: Canvas, x: Float, y: Float) {
        paint.isAntiAlias = true
        paint.isDither = true
        paint.color = Color.WHITE
        paint.isFilterBitmap = true
        if (selected) {
            drawScaledBitmap(canvas, outerBitmap, outerRadius, x, y, paint)
        }
        drawScaledBitmap(canvas, innerBitmap, innerRadius, x, y, paint)
    }

    private fun drawScaledBitmap(
        canvas: Canvas,
        bitmap: Bitmap,
        radius: Float,
        x: Float,
        y: Float,
        paint: Paint
    ) {
        val size: Float = radius * 2
        val originWidth: Float = bitmap.width.toFloat()
        val originHeight: Float = bitmap.height.toFloat()
        val matrix = Matrix()
        matrix.postScale(size / originWidth, size / originHeight)
        // x and y here are the full view width and height, not a centre: a 200 px wide view with
        // size 126 gives a left edge of 37, so the bitmap spans 37 to 163 around the centre 100.
        matrix.postTranslate((x - size) / 2, (y - size) / 2)
        canvas.drawBitmap(bitmap, matrix, paint)
    }

    fun setColorItem(colorItem: BreathingLightColorPanel.ColorBean?, selected: Boolean) {
        this.colorItem = colorItem
        this.selected = selected
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (colorItem == null) {
            return
        }

        canvas.drawFilter = drawFilter
        val x = width.toFloat()
        val y = height.toFloat()
        // Clears colour, style and stroke left over from the previous frame before either drawing
        // path sets its own.
        paint.reset()
        // Type 0 draws a colour dot centred at half the size; type 1 draws the bitmaps, which
        // receive the full size and centre themselves.
        if (colorItem!!.type == 0) {
            // A null colour on a type 0 item draws nothing.
            colorItem!!.color?.let { drawDot(canvas, x / 2, y / 2, it.toInt()) }
        } else if (colorItem!!.type == 1) {
            drawBitmaps(canvas, x, y)
        }
    }

    companion object
}
