/*
 * Draws the capture guide over the camera preview. It dims everything outside an inset box and
 * outlines that box with a dashed, rounded white border, with every size scaled by screen density.
 */
package uts.forestlinkguidedcamera.android

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

internal class GuideOverlayView(activity: Activity) : View(activity) {
    private val density = resources.displayMetrics.density
    private val shade = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(105, 0, 0, 0) }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = density * 3f
        pathEffect = DashPathEffect(floatArrayOf(density * 14f, density * 10f), 0f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The box is inset 28dp at the sides, 82dp at the top and 150dp at the bottom, so a
        // 360x640dp view gets a 304x408dp box. The four shade rectangles tile the area outside it
        // without overlapping, giving an even dim.
        val rect = RectF(density * 28f, density * 82f, width - density * 28f, height - density * 150f)
        canvas.drawRect(0f, 0f, width.toFloat(), rect.top, shade)
        canvas.drawRect(0f, rect.bottom, width.toFloat(), height.toFloat(), shade)
        canvas.drawRect(0f, rect.top, rect.left, rect.bottom, shade)
        canvas.drawRect(rect.right, rect.top, width.toFloat(), rect.bottom, shade)
        canvas.drawRoundRect(rect, density * 22f, density * 22f, border)
    }
}
