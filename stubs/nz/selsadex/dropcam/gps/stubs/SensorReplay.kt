// Stand-in for the phone's sensors: adds a rotation-vector, pressure, ambient-temperature and light
// sensor to Robolectric's sensor shadow (before the relay is created, so DeviceSensorMonitor finds
// them) and replays a file (lines of heading_deg,pressure_hPa,temperature_C,light_lux) into them as
// SensorEvents of high accuracy, one line a second, over and over. The rotation vector is the
// quaternion of that heading with the phone lying flat, face up.
package nz.selsadex.dropcam.gps.stubs

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

class SensorReplay(context: Context, file: File) {
  private val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
  private val phone = listOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE, Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_LIGHT)
    .map { type -> ShadowSensor.newInstance(type).also(sensors::addSensor) }
  private val lines = file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
    .map { line -> line.split(',').map { it.trim().toFloat() } }
  private val main = Handler(Looper.getMainLooper())
  private var index = 0

  fun start() {
    main.post(::next)
  }

  private fun next() {
    val (heading, pressure, temperature, light) = lines[index++ % lines.size]
    val rotation = rotationVector(heading)
    phone.zip(listOf(rotation, floatArrayOf(pressure), floatArrayOf(temperature), floatArrayOf(light))).forEach { (sensor, values) ->
      sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(sensor, values)
          .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
          .setTimestamp(SystemClock.elapsedRealtimeNanos())
          .build(),
      )
    }
    main.postDelayed(::next, 1000)
  }

  companion object {
    /** The rotation vector (x, y, z, w) of a phone lying flat whose top points [headingDeg] east of north. */
    fun rotationVector(headingDeg: Float): FloatArray {
      val half = Math.toRadians(headingDeg.toDouble()) / 2
      return floatArrayOf(0f, 0f, -sin(half).toFloat(), cos(half).toFloat())
    }
  }
}
