package hk.ellevan.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/**
 * A trip row's route: the points as one line fitted inside the view with the aspect kept, the
 * start and end marked. Nothing is drawn for an empty list.
 */
class RoutePreviewView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    // Web Mercator at zoom 0; only the ratios matter once the route is scaled to the view.
    private var xs: List<Double> = emptyList()
    private var ys: List<Double> = emptyList()
    private val density = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = ContextCompat.getColor(context, R.color.text_secondary)
    }
    private val startDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.green) }
    private val endDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.orange) }
    private val path = Path()

    fun show(points: List<TrackPoint>) {
        xs = points.map { RouteMapBackground.worldX(it.longitude, 0) }
        ys = points.map { RouteMapBackground.worldY(it.latitude, 0) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (xs.isEmpty()) return
        val margin = 8f * density
        val spanX = xs.max() - xs.min()
        val spanY = ys.max() - ys.min()
        val scale = minOf(
            if (spanX > 0) (width - 2 * margin) / spanX else Double.MAX_VALUE,
            if (spanY > 0) (height - 2 * margin) / spanY else Double.MAX_VALUE
        ).let { if (it == Double.MAX_VALUE) 0.0 else it }
        val left = (width - spanX * scale) / 2 - xs.min() * scale
        val top = (height - spanY * scale) / 2 - ys.min() * scale
        path.reset()
        xs.indices.forEach { i ->
            val x = (left + xs[i] * scale).toFloat()
            val y = (top + ys[i] * scale).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, line)
        val radius = 4f * density
        canvas.drawCircle((left + xs.first() * scale).toFloat(), (top + ys.first() * scale).toFloat(), radius, startDot)
        canvas.drawCircle((left + xs.last() * scale).toFloat(), (top + ys.last() * scale).toFloat(), radius, endDot)
    }
}
