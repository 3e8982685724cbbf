// Stand-in for the GPS chip: replays a track file (lines of lat,lon,altitude_m,accuracy_m) into
// LocationManager's GPS provider through Robolectric's location shadow, one fix a second, over
// and over.
package nz.selsadex.dropcam.gps.stubs

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import org.robolectric.Shadows.shadowOf

class GpsReplay(context: Context, track: File) {
  private val locations = context.getSystemService(LocationManager::class.java)
  private val points = track.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
    .map { line -> line.split(',').map { it.trim().toDouble() } }
  private val main = Handler(Looper.getMainLooper())
  private val startMs = System.currentTimeMillis()
  private var index = 0

  fun start() {
    main.post(::next)
  }

  private fun next() {
    val (lat, lon, alt, acc) = points[index % points.size]
    shadowOf(locations).simulateLocation(
      Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        altitude = alt
        accuracy = acc.toFloat()
        time = startMs + index * 1000L
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
      },
    )
    index++
    main.postDelayed(::next, 1000)
  }
}
