package hk.ellevan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import java.io.File
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.Codec
import org.jcodec.common.Format
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Rational

/**
 * Renders a trip's route replay over a map background into an H.264 MP4: the route drawn as the
 * car travels it, in the map's speed bands, with the trip's names, figures and a speed legend.
 */
object RouteVideoGenerator {
    private const val FPS = 15
    private val BANDS = intArrayOf(Color.rgb(255, 105, 28), Color.rgb(255, 190, 25), Color.rgb(136, 218, 37))

    /**
     * Seconds of both the map's car replay and the video: one per minute of the trip, kept
     * between 6 and 20. For example, a 12-minute trip plays for 12 s and a 2-hour one for 20 s.
     */
    fun durationFor(trip: Trip): Int = (trip.durationSeconds() / 60).coerceIn(6, 20).toInt()

    /** Blocks while it encodes; call it on the IO dispatcher. Failures throw. */
    fun generate(
        trip: Trip,
        file: File,
        watermark: Bitmap,
        carSprite: Bitmap,
        mapBackground: RouteMapBackground,
        start: String,
        end: String,
        labels: TripText
    ) {
        val points = trip.points
        require(points.size >= 2) { "沒有足夠路線點" }
        val width = mapBackground.bitmap.width
        val height = mapBackground.bitmap.height
        val xs = FloatArray(points.size) { mapBackground.x(points[it].longitude) }
        val ys = FloatArray(points.size) { mapBackground.y(points[it].latitude) }
        // Distance along the route up to each point, and each segment's speed in km/h, as the map
        // colours it: the time gap is at least 1 s.
        val cumulative = FloatArray(points.size)
        val speeds = FloatArray(points.size - 1)
        val segment = FloatArray(1)
        for (i in 1 until points.size) {
            Location.distanceBetween(points[i - 1].latitude, points[i - 1].longitude, points[i].latitude, points[i].longitude, segment)
            cumulative[i] = cumulative[i - 1] + segment[0]
            speeds[i - 1] = segment[0] / ((points[i].recordedAt - points[i - 1].recordedAt).coerceAtLeast(1_000) / 1_000f) * 3.6f
        }
        val total = cumulative.last()
        val seconds = trip.durationSeconds()
        val figures = listOf(
            "%.2f km".format(trip.distanceMetres / 1000),
            "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60),
            "%.0f km/h".format(trip.averageKph()),
            "%.0f km/h".format(speeds.max())
        )
        val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        val route = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 8f; strokeCap = Paint.Cap.ROUND }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; setShadowLayer(4f, 0f, 0f, Color.BLACK) }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        val pixels = IntArray(width * height)
        val picture = Picture.create(width, height, ColorSpace.RGB)
        val frames = durationFor(trip) * FPS
        NIOUtils.writableChannel(file).use { channel ->
            val encoder = SequenceEncoder(channel, Rational.R(FPS, 1), Format.MOV, Codec.H264, null)
            for (n in 0 until frames) {
                val travelled = total * n / (frames - 1)
                canvas.drawBitmap(mapBackground.bitmap, 0f, 0f, null)
                // The route so far: whole segments, then the part of the current one.
                var index = 1
                var carX = xs[0]
                var carY = ys[0]
                while (index < points.size) {
                    val from = cumulative[index - 1]
                    val fraction = if (cumulative[index] > from) ((travelled - from) / (cumulative[index] - from)).coerceIn(0f, 1f) else 1f
                    carX = xs[index - 1] + (xs[index] - xs[index - 1]) * fraction
                    carY = ys[index - 1] + (ys[index] - ys[index - 1]) * fraction
                    route.color = band(speeds[index - 1])
                    canvas.drawLine(xs[index - 1], ys[index - 1], carX, carY, route)
                    if (fraction < 1f || index == points.size - 1) break
                    index++
                }
                endpoint(canvas, fill, text, xs[0], ys[0], BANDS[2], start)
                endpoint(canvas, fill, text, xs.last(), ys.last(), BANDS[0], end)
                // The sprite points up; it turns to the heading of the segment it is on.
                val heading = Math.toDegrees(Math.atan2((xs[index] - xs[index - 1]).toDouble(), (ys[index - 1] - ys[index]).toDouble())).toFloat()
                canvas.save()
                canvas.rotate(heading, carX, carY)
                canvas.drawBitmap(carSprite, carX - carSprite.width / 2f, carY - carSprite.height / 2f, null)
                canvas.restore()
                captions(canvas, fill, text, width, height, labels, figures)
                canvas.drawBitmap(watermark, width - watermark.width - 16f, height - watermark.height - 16f, null)
                frame.getPixels(pixels, 0, width, 0, 0, width, height)
                val rgb = picture.getPlaneData(0)
                // jcodec keeps samples as signed bytes, 128 below their value.
                for (i in pixels.indices) {
                    rgb[3 * i] = ((pixels[i] shr 16 and 0xff) - 128).toByte()
                    rgb[3 * i + 1] = ((pixels[i] shr 8 and 0xff) - 128).toByte()
                    rgb[3 * i + 2] = ((pixels[i] and 0xff) - 128).toByte()
                }
                encoder.encodeNativeFrame(picture)
            }
            encoder.finish()
        }
        frame.recycle()
    }

    private fun band(kilometresPerHour: Float) = when {
        kilometresPerHour < 20f -> BANDS[0]
        kilometresPerHour < 50f -> BANDS[1]
        else -> BANDS[2]
    }

    private fun endpoint(canvas: Canvas, fill: Paint, text: Paint, x: Float, y: Float, color: Int, name: String) {
        fill.color = color
        canvas.drawCircle(x, y, 10f, fill)
        text.textSize = 22f
        canvas.drawText(name, x + 16f, y + 8f, text)
    }

    private fun captions(canvas: Canvas, fill: Paint, text: Paint, width: Int, height: Int, labels: TripText, figures: List<String>) {
        fill.color = Color.argb(170, 16, 24, 32)
        canvas.drawRect(0f, 0f, width.toFloat(), 120f, fill)
        canvas.drawRect(0f, height - 230f, width.toFloat(), height.toFloat(), fill)
        text.textSize = 36f
        canvas.drawText(labels.title, 24f, 56f, text)
        text.textSize = 24f
        canvas.drawText(labels.dateTime, 24f, 96f, text)
        val column = (width - 48f) / 4
        labels.stats.forEachIndexed { i, label ->
            text.textSize = 20f
            canvas.drawText(label, 24f + i * column, height - 190f, text)
            text.textSize = 28f
            canvas.drawText(figures[i], 24f + i * column, height - 152f, text)
        }
        // Speed legend: the three bands from slow to fast.
        text.textSize = 20f
        canvas.drawText(labels.speed, 24f, height - 96f, text)
        canvas.drawText(labels.slow, 24f, height - 56f, text)
        val slowEnd = 24f + text.measureText(labels.slow) + 12f
        BANDS.forEachIndexed { i, color ->
            fill.color = color
            canvas.drawRect(slowEnd + i * 40f, height - 72f, slowEnd + i * 40f + 36f, height - 60f, fill)
        }
        canvas.drawText(labels.fast, slowEnd + BANDS.size * 40f + 8f, height - 56f, text)
    }
}
