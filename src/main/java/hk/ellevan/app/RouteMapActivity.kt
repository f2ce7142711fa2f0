/*
 * Shows one stored trip on a Google map, colours the route by speed, animates a car marker along
 * it, and builds a shareable MP4 of the route in the background. onCreate loads the trip, requests
 * the map asynchronously and starts video preparation. prepareMap draws the route, then starts
 * animateCar once the map has loaded. animateCar, routePosition and routeBearing share one
 * cumulative-distance array, so position and heading are looked up by distance travelled. The
 * finished video is cached in app storage under a hash of the trip's displayed details, then used
 * for the gallery copy, download and sharing through the video field.
 */
package hk.ellevan.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.IndoorBuilding
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import hk.ellevan.app.databinding.ActivityRouteMapBinding
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the map view's lifecycle by hand, so each lifecycle callback at the end of the class
 * forwards to binding.googleMap.
 */
class RouteMapActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TRIP_ID = "trip_id"
    }

    private lateinit var binding: ActivityRouteMapBinding
    private lateinit var trip: Trip
    /**
     * Holds the current car animation so a replay or onDestroy can cancel it first.
     */
    private var animation: ValueAnimator? = null
    /**
     * Stays null until prepareShareableVideo succeeds, so the download and share handlers do
     * nothing before then.
     */
    private var video: File? = null
    /**
     * Set only in prepareMap, so animateCar returns early if it runs before the map is ready.
     */
    private var map: GoogleMap? = null
    /**
     * Makes the floor selection happen once, so a floor the user picks later is not overridden.
     */
    private var requestedFloorTwo = false

    /**
     * Copies the cached video to a document the user picks; the result is null when the picker is
     * cancelled, and the copy then does not run.
     */
    private val saveVideo =
        registerForActivityResult(ActivityResultContracts.CreateDocument("video/mp4")) { destination ->
            val source = video ?: return@registerForActivityResult
            destination ?: return@registerForActivityResult
            // The copy runs on the IO dispatcher and the toast on Main, because a Toast must be
            // shown from the main thread.
            lifecycleScope.launch(Dispatchers.IO) {
                val copied = runCatching {
                    // A null output stream becomes an error, so it reaches onFailure like any
                    // exception thrown during the copy.
                    contentResolver.openOutputStream(destination)?.use { output ->
                        FileInputStream(source).use { input -> input.copyTo(output) }
                    } ?: error(getString(R.string.open_error))
                }
                withContext(Dispatchers.Main) {
                    copied.onSuccess {
                        Toast.makeText(this@RouteMapActivity, getString(R.string.video_saved), Toast.LENGTH_SHORT).show()
                    }.onFailure {
                        Toast.makeText(
                            this@RouteMapActivity,
                            getString(R.string.save_error, it.localizedMessage),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRouteMapBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra gives -1; if no trip is found, the activity finishes and returns before
        // the map or buttons are set up.
        trip = TripDatabase(this).getTrip(intent.getLongExtra(EXTRA_TRIP_ID, -1)) ?: run {
            finish()
            return
        }
        // The MapView must receive onCreate with the saved state before getMapAsync or the other
        // forwarded callbacks.
        binding.googleMap.onCreate(savedInstanceState)
        binding.googleMap.getMapAsync { prepareMap(it) }
        binding.backButton.setOnClickListener { finish() }
        binding.replayButton.setOnClickListener { animateCar() }
        // The file name comes from videoName, so a saved copy shares the cached video's name.
        binding.downloadVideo.setOnClickListener { video?.let { saveVideo.launch(videoName()) } }
        binding.shareVideo.setOnClickListener { shareVideo() }
        binding.mapStats.text = getString(
            R.string.map_stats,
            trip.distanceMetres / 1000,
            formatDuration(trip.durationSeconds()),
            RouteVideoGenerator.durationFor(trip)
        )
        // Starts video generation at once, in parallel with map loading; the two do not wait for
        // each other.
        prepareShareableVideo()
    }

    /**
     * Configures the map, draws the route and end markers, frames the camera and queues the first
     * car animation.
     */
    private fun prepareMap(googleMap: GoogleMap) {
        map = googleMap
        googleMap.uiSettings.apply {
            isMapToolbarEnabled = false
            isMyLocationButtonEnabled = false
            isCompassEnabled = false
            // The built-in level picker is hidden, so floor choice for indoor maps comes only from
            // selectFloorTwo.
            isIndoorLevelPickerEnabled = false
        }
        googleMap.setOnIndoorStateChangeListener(object : GoogleMap.OnIndoorStateChangeListener {
            override fun onIndoorBuildingFocused() {
                selectFloorTwo(googleMap.focusedBuilding)
            }

            override fun onIndoorLevelActivated(building: IndoorBuilding) {
                selectFloorTwo(building)
            }
        })
        val points = trip.points.map { LatLng(it.latitude, it.longitude) }
        // With no points, no markers are added, the camera is not moved and no animation is
        // queued.
        if (points.isEmpty()) return

        // Draws one polyline per segment so each can have its own speed colour; zIndex 2 keeps the
        // route below the car marker at 10.
        for (index in 1 until points.size) {
            googleMap.addPolyline(
                PolylineOptions()
                    .add(points[index - 1], points[index])
                    .width(12f)
                    .color(speedColor(trip.points[index - 1], trip.points[index]))
                    .startCap(RoundCap())
                    .endCap(RoundCap())
                    .zIndex(2f)
            )
        }

        googleMap.addMarker(
            MarkerOptions()
                .position(points.first())
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                .title(trip.startName ?: getString(R.string.start_place))
        )
        googleMap.addMarker(
            MarkerOptions()
                .position(points.last())
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                .title(trip.endName ?: getString(R.string.end_place))
        )
        // Posted to the view so the camera moves after layout, because newLatLngBounds fails on a
        // map with no size yet.
        binding.googleMap.post {
            // When all points are the same place, the bounds would be a single point, so a fixed
            // zoom of 17 is used instead.
            if (points.distinct().size == 1) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points.first(), 17f))
            } else {
                // Any failure in building or applying the bounds is ignored, leaving the camera
                // where it was.
                runCatching {
                    val bounds = LatLngBounds.Builder().apply { points.forEach(::include) }.build()
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 90))
                }
            }
            // The animation starts only after the map has loaded, so the car does not move over
            // blank tiles.
            googleMap.setOnMapLoadedCallback { animateCar() }
        }
    }

    /**
     * Activates the level named or short-named "2" in the focused building; the flag is set only
     * on a match, so a later building can still be tried.
     */
    private fun selectFloorTwo(building: IndoorBuilding?) {
        if (building == null || requestedFloorTwo) return
        val floorTwo = building.levels.firstOrNull { level ->
            level.name.trim() == "2" || level.shortName.trim() == "2"
        }
        if (floorTwo != null) {
            requestedFloorTwo = true
            floorTwo.activate()
        }
    }

    /**
     * Replays the route by moving a new flat car marker from the first to the last point over the
     * same duration as the video.
     */
    private fun animateCar() {
        val googleMap = map ?: return
        val points = trip.points
        // At least two points are needed to form a segment; one point gives nothing to animate.
        if (points.size < 2) return
        // Cancels a running replay first; its end listener removes the old car marker.
        animation?.cancel()
        val car = googleMap.addMarker(
            MarkerOptions()
                .position(LatLng(points.first().latitude, points.first().longitude))
                .icon(carIcon())
                .anchor(0.5f, 0.5f)
                .flat(true)
                .zIndex(10f)
        ) ?: return
        // cumulative[i] holds the metres from the first point to point i, with cumulative[0] = 0,
        // so a distance can be mapped back to a segment.
        val cumulative = FloatArray(points.size)
        val segment = FloatArray(1)
        for (index in 1 until points.size) {
            Location.distanceBetween(
                points[index - 1].latitude,
                points[index - 1].longitude,
                points[index].latitude,
                points[index].longitude,
                segment
            )
            cumulative[index] = cumulative[index - 1] + segment[0]
        }
        // Kept at least 1 so travelled distance stays well defined on a route whose points all
        // coincide.
        val totalDistance = cumulative.last().coerceAtLeast(1f)
        // Looks 1.2% of the route ahead, kept between 20 and 80 m: a 3,000 m trip gives 36 m and a
        // 10,000 m trip gives 80 m.
        val lookAheadDistance = (totalDistance * 0.012f).coerceIn(20f, 80f)
        var currentBearing = routeBearing(points, cumulative, 0f, lookAheadDistance)
        var previousPlayTime = 0L
        animation = ValueAnimator.ofFloat(0f, 1f).apply {
            // durationFor is read as seconds here and turned into milliseconds for the animator.
            duration = RouteVideoGenerator.durationFor(trip) * 1_000L
            interpolator = LinearInterpolator()
            addUpdateListener { value ->
                val travelledDistance = totalDistance * value.animatedValue as Float
                car.position = routePosition(points, cumulative, travelledDistance)
                val targetBearing = routeBearing(points, cumulative, travelledDistance, lookAheadDistance)
                val elapsedSeconds = (value.currentPlayTime - previousPlayTime).coerceAtLeast(0L) / 1_000f
                // Limit how fast the car marker turns so its heading changes smoothly.
                val maximumTurn = (elapsedSeconds * 120f).coerceAtLeast(2f)
                // Normalises the turn to the range -180 to 180 so the car takes the short way
                // round. With target 10 and current 350: (10 - 350 + 540) mod 360 - 180 = 20, a 20
                // degree right turn instead of 340 left.
                val delta = (targetBearing - currentBearing + 540f).mod(360f) - 180f
                currentBearing += delta.coerceIn(-maximumTurn, maximumTurn)
                car.rotation = currentBearing
                // Stores this frame's play time so the next frame can measure how long has passed
                // since.
                previousPlayTime = value.currentPlayTime
            }
            addListener(object : AnimatorListenerAdapter() {
                // onAnimationEnd also runs after cancel, so each replay's marker is removed
                // whether it finishes or is replaced.
                override fun onAnimationEnd(animation: Animator) = car.remove()
            })
            start()
        }
    }

    /**
     * Finds the segment that contains the distance and interpolates linearly between its endpoints
     * in latitude and longitude.
     */
    private fun routePosition(
        points: List<TrackPoint>,
        cumulative: FloatArray,
        targetDistance: Float
    ): LatLng {
        val distance = targetDistance.coerceIn(0f, cumulative.last())
        var segmentIndex = cumulative.binarySearch(distance)
        // A miss returns minus the insertion point minus 1, so this picks the segment that starts
        // before the distance. With cumulative [0, 100, 250] and 150 m, the search gives -3, index
        // 1, fraction 50/150 = 0.33.
        if (segmentIndex < 0) segmentIndex = (-segmentIndex - 2).coerceIn(0, points.size - 2)
        // An exact hit on the last point is moved onto the last segment, where the fraction
        // becomes 1.
        if (segmentIndex >= points.size - 1) segmentIndex = points.size - 2
        // Repeated points make zero-length segments; the 0.001 floor prevents division by zero.
        val segmentLength = (cumulative[segmentIndex + 1] - cumulative[segmentIndex]).coerceAtLeast(0.001f)
        val fraction = ((distance - cumulative[segmentIndex]) / segmentLength).coerceIn(0f, 1f)
        val start = points[segmentIndex]
        val end = points[segmentIndex + 1]
        return LatLng(
            start.latitude + ((end.latitude - start.latitude) * fraction),
            start.longitude + ((end.longitude - start.longitude) * fraction)
        )
    }

    /**
     * Returns the initial bearing in degrees (-180 to 180) from the travelled position to a point
     * lookAheadDistance further on.
     */
    private fun routeBearing(
        points: List<TrackPoint>,
        cumulative: FloatArray,
        travelledDistance: Float,
        lookAheadDistance: Float
    ): Float {
        val totalDistance = cumulative.last()
        // Near the end, where the look-ahead would run past the route, it measures over the final
        // window instead. With a 1,000 m route, a 50 m look-ahead and 980 m travelled, it uses 930
        // to 1,000 m, so the heading stays defined at the finish.
        val startDistance = if (travelledDistance + lookAheadDistance <= totalDistance) {
            travelledDistance
        } else {
            (travelledDistance - lookAheadDistance).coerceAtLeast(0f)
        }
        val endDistance = if (travelledDistance + lookAheadDistance <= totalDistance) {
            travelledDistance + lookAheadDistance
        } else {
            totalDistance
        }
        val start = routePosition(points, cumulative, startDistance)
        val end = routePosition(points, cumulative, endDistance)
        val result = FloatArray(2)
        Location.distanceBetween(
            start.latitude,
            start.longitude,
            end.latitude,
            end.longitude,
            result
        )
        return result[1]
    }

    /**
     * Decodes the car sprite and scales it to 30 by 45 dp, so it is the same size on screen at any
     * density. A new bitmap is built on each replay.
     */
    private fun carIcon(): BitmapDescriptor {
        val source = BitmapFactory.decodeResource(resources, R.drawable.car_route_sprite)
        val density = resources.displayMetrics.density
        val width = (30f * density).toInt()
        val height = (45f * density).toInt()
        val scaled = Bitmap.createScaledBitmap(source, width, height, true)
        // createScaledBitmap can return the source itself when the size already matches, so the
        // source is recycled only when a new bitmap was made.
        if (scaled !== source) source.recycle()
        return BitmapDescriptorFactory.fromBitmap(scaled)
    }

    /**
     * Builds the route video on the IO dispatcher, or reuses a cached one. The success and failure
     * handlers run back on the main thread to update the status and buttons.
     */
    private fun prepareShareableVideo() {
        val labels = TripText(this, trip)
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    if (trip.points.size < 2) throw IllegalArgumentException(getString(R.string.not_enough_points))
                    // Called before displayStart and displayEnd are read, so those values reflect
                    // it.
                    EndpointNames.resolve(this@RouteMapActivity, trip)
                    val start = trip.displayStart ?: getString(R.string.start_place)
                    val end = trip.displayEnd ?: getString(R.string.end_place)
                    // Every value that appears in or shapes the video is joined here. A change to
                    // the trip, the labels, the locale or the time zone gives a new fingerprint
                    // and therefore a new file.
                    val videoIdentity = listOf(
                        trip.id,
                        trip.startedAt,
                        trip.endedAt,
                        trip.distanceMetres,
                        labels.title,
                        start,
                        end,
                        labels.locale.toLanguageTag(),
                        TimeZone.getDefault().id,
                        labels.dateTime
                    ).joinToString("|")
                    // Keeps the first 8 bytes of the SHA-256 digest as 16 hex characters for the
                    // file name.
                    val fingerprint = MessageDigest.getInstance("SHA-256")
                        .digest(videoIdentity.toByteArray(Charsets.UTF_8))
                        .take(8)
                        .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
                    val directory = File(filesDir, "route-videos")
                    directory.mkdirs()
                    val outputFile = File(directory, "route-v10-$fingerprint-${trip.id}.mp4")
                    // A non-empty file with this name is reused, so reopening the same trip skips
                    // generation.
                    if (outputFile.isFile && outputFile.length() > 0L) return@withContext outputFile
                    val watermark = BitmapFactory.decodeResource(resources, R.drawable.car_gps_log_watermark)
                    val carSprite = BitmapFactory.decodeResource(resources, R.drawable.car_route_sprite)
                    var mapBackground: RouteMapBackground? = null
                    // Writes to a .part file and renames it only when finished, so a failed or
                    // interrupted run never leaves a file that passes the cache check.
                    val partialFile = File(outputFile.parentFile, "${outputFile.name}.part")
                    try {
                        mapBackground = RouteMapTileFetcher.fetch(
                            this@RouteMapActivity,
                            trip.points,
                            576,
                            1024
                        )
                        RouteVideoGenerator.generate(
                            trip,
                            partialFile,
                            watermark,
                            carSprite,
                            mapBackground,
                            start,
                            end,
                            labels
                        )
                        if (!partialFile.renameTo(outputFile)) throw IllegalStateException(getString(R.string.create_video_error))
                    } finally {
                        watermark.recycle()
                        carSprite.recycle()
                        mapBackground?.bitmap?.recycle()
                        partialFile.delete()
                    }
                    outputFile
                }
            }.onSuccess { file ->
                video = file
                binding.videoStatus.setText(R.string.video_ready)
                binding.downloadVideo.isEnabled = true
                binding.shareVideo.isEnabled = true
                // A gallery failure only changes the status text; the video stays available for
                // download and sharing.
                runCatching { saveToGallery(file) }.onFailure { error ->
                    binding.videoStatus.text = getString(R.string.gallery_error, error.localizedMessage)
                }
            }.onFailure { error ->
                binding.videoStatus.text = getString(R.string.video_error, error.localizedMessage)
            }
        }
    }

    /**
     * Publishes a copy under a Movies subfolder and skips the copy if one with the same name is
     * already there.
     */
    private suspend fun saveToGallery(source: File) {
        withContext(Dispatchers.IO) {
            val displayName = videoName()
            // Before Android Q, this copies into the app's external Movies directory and asks the
            // media scanner to index it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val directory = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Car GPS Log")
                directory.mkdirs()
                val destination = File(directory, displayName)
                if (!destination.exists()) source.copyTo(destination)
                MediaScannerConnection.scanFile(this@RouteMapActivity, arrayOf(destination.absolutePath), arrayOf("video/mp4"), null)
                return@withContext
            }

            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/Car GPS Log/")
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            // On Q and later, an existing entry with the same name and relative path counts as
            // already saved, so no duplicate is inserted.
            contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media._ID),
                "${MediaStore.Video.Media.DISPLAY_NAME}=? AND ${MediaStore.Video.Media.RELATIVE_PATH}=?",
                arrayOf(displayName, "${Environment.DIRECTORY_MOVIES}/Car GPS Log/"),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) return@withContext
            }
            // The entry is inserted as pending, which keeps it hidden from other apps until the
            // copy finishes.
            val destination = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: error(getString(R.string.create_video_error))
            try {
                contentResolver.openOutputStream(destination)?.use { output ->
                    FileInputStream(source).use { input -> input.copyTo(output) }
                } ?: error(getString(R.string.write_error))
                // Clears the values so the update changes only IS_PENDING, which publishes the
                // finished entry.
                values.clear()
                values.put(MediaStore.Video.Media.IS_PENDING, 0)
                contentResolver.update(destination, values, null, null)
            } catch (error: Exception) {
                // Deletes the half-written entry so no broken video is left in the gallery, then
                // rethrows to the caller.
                contentResolver.delete(destination, null, null)
                throw error
            }
        }
    }

    private fun shareVideo() {
        val file = video ?: return
        // getUriForFile needs a provider with this authority whose paths include the route-videos
        // folder in filesDir. The read grant lets the receiving app open the URI.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("video/mp4")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                getString(R.string.share_video)
            )
        )
    }

    /**
     * Picks a colour from the average speed between two points: below 20 km/h, below 50 km/h, or
     * faster. The time gap is floored at 1 second, so for example 100 m over 10 s gives 10 m/s, or
     * 36 km/h, the middle colour.
     */
    private fun speedColor(a: TrackPoint, b: TrackPoint): Int {
        val distance = FloatArray(1)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, distance)
        val seconds = ((b.recordedAt - a.recordedAt).coerceAtLeast(1_000) / 1_000f)
        val kilometresPerHour = distance[0] / seconds * 3.6f
        return when {
            kilometresPerHour < 20f -> Color.rgb(255, 105, 28)
            kilometresPerHour < 50f -> Color.rgb(255, 190, 25)
            else -> Color.rgb(136, 218, 37)
        }
    }

    /**
     * Gives hours only when needed: 3,725 s gives "1:02:05" and 125 s gives "02:05".
     */
    private fun formatDuration(seconds: Long): String =
        if (seconds >= 3_600) String.format("%d:%02d:%02d", seconds / 3_600, (seconds / 60) % 60, seconds % 60)
        else String.format("%02d:%02d", seconds / 60, seconds % 60)
    /**
     * Uses the cached file's name, which contains the fingerprint, and falls back to the trip id
     * before a video exists.
     */
    private fun videoName(): String = "Car-GPS-Log-${video?.name ?: "${trip.id}.mp4"}"
    override fun onResume() { super.onResume(); binding.googleMap.onResume() }
    override fun onPause() { binding.googleMap.onPause(); super.onPause() }
    /**
     * Cancels the car animation before the map is destroyed, so no further frames update markers
     * on a destroyed map.
     */
    override fun onDestroy() { animation?.cancel(); binding.googleMap.onDestroy(); super.onDestroy() }
    override fun onLowMemory() { super.onLowMemory(); binding.googleMap.onLowMemory() }
    override fun onSaveInstanceState(outState: Bundle) { binding.googleMap.onSaveInstanceState(outState); super.onSaveInstanceState(outState) }
}
