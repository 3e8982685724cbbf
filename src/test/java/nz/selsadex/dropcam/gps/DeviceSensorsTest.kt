/*
 * Checks that the relay sends compass and pressure readings beside each GPS fix. Each test puts
 * fake sensors on the phone, creates the service with fine location granted, pushes sensor events,
 * then simulates a fix and reads the device_sensors frame. The rotation-vector case checks
 * magnetic and true heading, where true heading adds the local declination, and checks that an
 * out-of-range pressure comes out as null. The fallback case checks that heading comes from
 * accelerometer plus magnetic field.
 */
package nz.selsadex.dropcam.gps

import android.Manifest
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import nz.selsadex.dropcam.gps.stubs.SensorReplay
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The compass and sensor readings that the relay sends beside each fix. */
@RunWith(RobolectricTestRunner::class)
class DeviceSensorsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
  private var service: ServiceController<GpsWebSocketService>? = null
  /**
   * Counts fixes so that each one's time is 1000 ms after the previous one.
   */
  private var fixes = 0

  @After
  fun stopService() {
    service?.destroy()
  }

  /** Puts sensors of [types] on the phone, then creates the relay as the app does. */
  private fun phoneWith(vararg types: Int): List<Sensor> {
    // Sensors are added before the service is created, so the service sees them when it starts.
    val added = types.map { ShadowSensor.newInstance(it).also(sensors::addSensor) }
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    service = Robolectric.buildService(GpsWebSocketService::class.java).create()
    return added
  }

  /**
   * Every event is marked high accuracy with timestamp 1.
   */
  private fun read(sensor: Sensor, vararg values: Float) = sensors.sendSensorEventToListeners(
    SensorEventBuilder.newBuilder(sensor, values).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build(),
  )

  /** A GPS fix in Wellington, a second after the last one (the relay asks for one a second). */
  private fun fix(): Location = Location(LocationManager.GPS_PROVIDER).apply {
    // Moves the main looper clock one second ahead, matching the 1000 ms step in time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    latitude = -41.2865
    longitude = 174.7762
    altitude = 12.0
    accuracy = 4f
    time = System.currentTimeMillis() + 1000L * fixes++
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(this)
    // Runs the queued location callback, so both frames are broadcast before the page reads them.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun rotationVectorAndPressureComeWithEachFix() {
    val (rotation, pressure) = phoneWith(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE)
    val page = page()
    read(rotation, *SensorReplay.rotationVector(60f))
    read(pressure, 1013.2f)
    val at = fix()
    val json = page.next("device_sensors")
    val compass = json.getJSONObject("compass")
    assertEquals(60.0, compass.getDouble("magneticHeadingDeg"), 0.1)
    // Declination is computed for the fix's own place, height and time. Requiring more than 10°
    // makes true and magnetic heading clearly different.
    val declination = GeomagneticField(at.latitude.toFloat(), at.longitude.toFloat(), at.altitude.toFloat(), at.time).declination
    assertTrue(declination > 10)
    // For example, 60° magnetic plus the declination, wrapped by normaliseHeadingDegrees, must
    // match trueHeadingDeg.
    assertEquals(normaliseHeadingDegrees(60f + declination).toDouble(), compass.getDouble("trueHeadingDeg"), 0.1)
    assertEquals("rotation_vector", compass.getString("source"))
    assertEquals(1013.2, json.getJSONObject("pressure").getDouble("value"), 0.01)

    // A 5000 reading then comes out as JSON null in the next frame.
    read(pressure, 5000f)
    fix()
    assertEquals(JSONObject.NULL, page.next("device_sensors").getJSONObject("pressure").get("value"))
    page.close()
  }

  @Test
  fun accelerometerAndMagneticFieldGiveTheHeadingWithoutARotationVector() {
    val (accelerometer, magnetic) = phoneWith(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
    val page = page()
    // Gravity along +z alone means the phone is lying flat.
    read(accelerometer, 0f, 0f, 9.81f)
    // Lying flat, top 60° east of magnetic north: north is ahead and to the left, and the field dips down.
    read(magnetic, -20f * 0.866f, 20f * 0.5f, -40f)
    fix()
    val compass = page.next("device_sensors").getJSONObject("compass")
    assertEquals(60.0, compass.getDouble("magneticHeadingDeg"), 0.5)
    // With no rotation vector sensor, the source names the two-sensor path.
    assertEquals("accelerometer_magnetic_field", compass.getString("source"))
    page.close()
  }
}
