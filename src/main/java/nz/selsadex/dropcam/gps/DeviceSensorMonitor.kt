/*
 * Reads the device's orientation, pressure, temperature and light sensors and keeps their latest
 * values in one immutable snapshot that callers can read directly or export as JSON. start
 * registers the monitor for each sensor the device has, each sensor callback replaces the snapshot
 * with an updated copy, and stop unregisters everything and resets the heading filter. The compass
 * heading comes from the rotation vector when one exists, otherwise from smoothed accelerometer
 * and magnetic field values. Either way it is remapped for display rotation and tilt, then passed
 * through the heading filter. latestJson adds a true heading from the local magnetic declination,
 * but only when a location is given and the compass reading is recent and reliable.
 */
package nz.selsadex.dropcam.gps

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.view.Surface
import android.view.WindowManager
import org.json.JSONObject
import kotlin.math.PI

class DeviceSensorMonitor(private val context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    /**
     * These two are fetched only when there is no rotation vector sensor, so at most one compass
     * source is ever registered.
     */
    private val accelerometer = if (rotationVector == null) sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) else null
    private val magneticField = if (rotationVector == null) sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) else null
    private val pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
    private val ambientTemperature = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)
    private val light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
    /**
     * Holds state across readings and may withhold a heading; stop resets it so a later start does
     * not blend with an old heading.
     */
    private val headingFilter = CompassHeadingFilter()

    @Volatile
    private var snapshot = DeviceSensorSnapshot(
        timestampMs = System.currentTimeMillis(),
        compassAvailable = rotationVector != null || (accelerometer != null && magneticField != null),
        pressureAvailable = pressure != null,
        temperatureAvailable = ambientTemperature != null,
        lightAvailable = light != null
    )

    /**
     * Null until the first event of each sensor arrives. The accelerometer and magnetic field
     * arrays hold smoothed values, not raw ones.
     */
    private var rotationVectorValues: FloatArray? = null
    private var accelerometerValues: FloatArray? = null
    private var magneticFieldValues: FloatArray? = null

    fun start() {
        // listOfNotNull skips sensors the device lacks.
        listOfNotNull(rotationVector, accelerometer, magneticField, pressure, ambientTemperature, light)
            .forEach { sensor ->
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
            }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
        headingFilter.reset()
    }

    fun latest(): DeviceSensorSnapshot = snapshot

    fun latestJson(location: Location? = null): JSONObject {
        // The snapshot is read once, so every field in the JSON comes from the same update.
        val current = snapshot
        val nowMs = System.currentTimeMillis()
        val magneticHeadingDeg = current.magneticHeadingDeg
        // The compass counts as usable only if a heading exists, its reading is at most 3000 ms
        // old and not in the future, and its accuracy is known and not unreliable.
        val compassUsable = magneticHeadingDeg != null && isCompassReadingUsable(
            timestampMs = current.compassTimestampMs,
            accuracy = current.compassAccuracy,
            nowMs = nowMs
        )
        // True heading is the magnetic heading plus declination, wrapped into 0..360. For example,
        // 350 plus a declination of 20 gives 370, which wraps to 10. Altitude falls back to 0, and
        // time falls back to now when the location time is not positive.
        val trueHeadingDeg = if (magneticHeadingDeg != null && compassUsable && location != null) {
            val latitude = location.latitude.toFloat()
            val longitude = location.longitude.toFloat()
            val altitudeMeters = if (location.hasAltitude()) location.altitude else 0.0
            GeomagneticField(
                latitude,
                longitude,
                altitudeMeters.toFloat(),
                location.time.takeIf { it > 0 } ?: System.currentTimeMillis()
            ).declination.let { declination ->
                normaliseHeadingDegrees(magneticHeadingDeg + declination)
            }
        } else {
            null
        }

        return JSONObject().apply {
            put("type", "device_sensors")
            put("timestamp", current.timestampMs)
            put("compass", JSONObject().apply {
                put("available", current.compassAvailable)
                put("magneticHeadingDeg", magneticHeadingDeg ?: JSONObject.NULL)
                put("trueHeadingDeg", trueHeadingDeg ?: JSONObject.NULL)
                put("accuracy", current.compassAccuracy ?: JSONObject.NULL)
                // A compass timestamp of 0 means no heading has been produced yet.
                put("timestamp", current.compassTimestampMs.takeIf { it > 0 } ?: JSONObject.NULL)
                put("source", current.compassSource ?: JSONObject.NULL)
                // Stale when there is no compass reading or it is older than three seconds.
                val ageMs = if (current.compassTimestampMs > 0) nowMs - current.compassTimestampMs else null
                // For example, a reading 4000 ms old is stale. A negative age, from a reading
                // stamped after now, is also stale.
                put("stale", ageMs == null || ageMs !in 0..3_000)
                put("usable", compassUsable)
            })
            put("pressure", reading(current.pressureAvailable, current.pressureHpa, "hPa"))
            put("ambientTemperature", reading(current.temperatureAvailable, current.ambientTemperatureC, "°C"))
            put("light", reading(current.lightAvailable, current.illuminanceLux, "lux"))
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val now = System.currentTimeMillis()
        snapshot = when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                // The values are copied so the stored array is independent of the event's array.
                rotationVectorValues = event.values.copyOf()
                updateCompassSnapshot(now, event.accuracy, "rotation_vector")
            }
            Sensor.TYPE_ACCELEROMETER -> {
                accelerometerValues = lowPassSensorValues(event.values, accelerometerValues)
                // This passes the stored accuracy, not the event's, so compass accuracy only
                // changes through rotation vector or magnetic field events and onAccuracyChanged.
                updateCompassSnapshot(now, snapshot.compassAccuracy, "accelerometer_magnetic_field")
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                magneticFieldValues = lowPassSensorValues(event.values, magneticFieldValues)
                updateCompassSnapshot(now, event.accuracy, "accelerometer_magnetic_field")
            }
            // A reading outside 100..1200 hPa, or one that is not finite, is stored as null and
            // replaces any earlier value. For example, 1013.2 is kept but 0 becomes null.
            Sensor.TYPE_PRESSURE -> snapshot.copy(
                timestampMs = now,
                pressureHpa = plausibleSensorReading(event.values.firstOrNull(), 100f, 1200f)
            )
            Sensor.TYPE_AMBIENT_TEMPERATURE -> snapshot.copy(
                timestampMs = now,
                ambientTemperatureC = plausibleSensorReading(event.values.firstOrNull(), -100f, 100f)
            )
            Sensor.TYPE_LIGHT -> snapshot.copy(
                timestampMs = now,
                illuminanceLux = plausibleSensorReading(event.values.firstOrNull(), 0f, 1_000_000_000f)
            )
            else -> snapshot
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Only the sensors that drive the heading affect compass accuracy; accuracy changes from
        // other sensors are ignored.
        if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR || sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            snapshot = snapshot.copy(
                timestampMs = System.currentTimeMillis(),
                compassAccuracy = accuracy
            )
        }
    }

    private fun updateCompassSnapshot(now: Long, accuracy: Int?, source: String): DeviceSensorSnapshot {
        val magneticHeadingDeg = headingFromAvailableSensors()
        // The heading and its timestamp change only when the filter returns a value. Otherwise the
        // earlier heading keeps its older timestamp and drifts toward stale, while the accuracy
        // and overall timestamp still update.
        return if (magneticHeadingDeg != null) {
            val stableHeadingDeg = headingFilter.process(magneticHeadingDeg)
            if (stableHeadingDeg != null) {
                snapshot.copy(
                    timestampMs = now,
                    magneticHeadingDeg = stableHeadingDeg,
                    compassAccuracy = accuracy,
                    compassTimestampMs = now,
                    compassSource = source
                )
            } else {
                snapshot.copy(timestampMs = now, compassAccuracy = accuracy)
            }
        } else {
            snapshot.copy(timestampMs = now, compassAccuracy = accuracy)
        }
    }

    // Exponential smoothing of raw sensor values; starts over when there is no matching previous sample.
    private fun lowPassSensorValues(
        input: FloatArray,
        previous: FloatArray?,
        blendFactor: Float = 0.45f
    ): FloatArray {
        // For example, a previous value of 10 and an input of 20 with a blend of 0.45 give 14.5.
        if (previous == null || previous.size != input.size) return input.copyOf()
        return FloatArray(input.size) { index ->
            previous[index] + blendFactor * (input[index] - previous[index])
        }
    }

    private fun headingFromAvailableSensors(): Float? {
        val rotationMatrix = FloatArray(9)
        // The rotation vector is preferred. The fallback needs both accelerometer and magnetic
        // values and returns null when getRotationMatrix reports failure.
        val rotationVectorMatrixReady = rotationVectorValues?.let { values ->
            SensorManager.getRotationMatrixFromVector(rotationMatrix, values)
            true
        } ?: false

        if (!rotationVectorMatrixReady) {
            val gravity = accelerometerValues ?: return null
            val geomagnetic = magneticFieldValues ?: return null
            if (!SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) return null
        }

        val displayRotation =
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        val defaultAxes = compassAxesForOrientation(displayRotation, pitch = 0f, roll = 0f)
        val axes = FloatArray(9)
        SensorManager.remapCoordinateSystem(rotationMatrix, defaultAxes.first, defaultAxes.second, axes)

        // Remap again if the device's pitch or roll calls for different axes than the flat default.
        val orientation = FloatArray(3)
        SensorManager.getOrientation(axes, orientation)
        val dynamicAxes = compassAxesForOrientation(displayRotation, orientation[1], orientation[2])
        // The second remap happens only when the first pass shows pitch or roll past the
        // thresholds.
        if (dynamicAxes != defaultAxes) {
            SensorManager.remapCoordinateSystem(rotationMatrix, dynamicAxes.first, dynamicAxes.second, axes)
            SensorManager.getOrientation(axes, orientation)
        }

        // getOrientation gives azimuth in radians from -π to π. For example, -π/2 becomes -90
        // degrees, then 270 after wrapping.
        return normaliseHeadingDegrees(orientation[0] * 180f / PI.toFloat())
    }

    private fun reading(available: Boolean, value: Float?, unit: String): JSONObject =
        JSONObject().apply {
            put("available", available)
            put("value", value ?: JSONObject.NULL)
            put("unit", unit)
        }
}

/**
 * Null, NaN and infinite values give null. Both bounds are inclusive.
 */
fun plausibleSensorReading(value: Float?, minimum: Float, maximum: Float): Float? =
    value?.takeIf { it.isFinite() && it in minimum..maximum }

/**
 * Gives the shortest signed turn from current to next, in -180..180. For example, next 10 and
 * current 350 give -340, which is corrected to +20.
 */
fun signedHeadingDelta(next: Float, current: Float): Float {
    var delta = normaliseHeadingDegrees(next) - normaliseHeadingDegrees(current)
    if (delta > 180f) delta -= 360f
    if (delta < -180f) delta += 360f
    return delta
}

fun isCompassReadingUsable(
    timestampMs: Long,
    accuracy: Int?,
    nowMs: Long,
    maxAgeMs: Long = 3_000
): Boolean {
    // A timestamp of 0 means there has never been a reading. A timestamp later than now gives a
    // negative age and is rejected.
    val ageMs = nowMs - timestampMs
    return timestampMs > 0 &&
        ageMs in 0..maxAgeMs &&
        accuracy != null &&
        accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE
}

// Picks the remap axes for the display rotation, switching when the device is tilted steeply or upside down.
fun compassAxesForOrientation(
    displayRotation: Int,
    pitch: Float,
    roll: Float
): Pair<Int, Int> {
    val defaultAxes = when (displayRotation) {
        Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
        Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
        Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
        else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
    }

    // This threshold is 45 degrees in radians, about 0.785.
    val nearPole = 45.0f * PI.toFloat() / 180f
    // The pitch checks come first, so a steep pitch overrides roll. For example, rotation 0 with a
    // pitch of -1.0 rad gives AXIS_X and AXIS_Z.
    return when {
        pitch < -nearPole -> when (displayRotation) {
            Surface.ROTATION_90 -> SensorManager.AXIS_Z to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Z
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Z to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Z
        }
        pitch > nearPole -> when (displayRotation) {
            Surface.ROTATION_90 -> SensorManager.AXIS_MINUS_Z to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_Z
            Surface.ROTATION_270 -> SensorManager.AXIS_Z to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_MINUS_Z
        }
        // A roll past 90 degrees means the device is upside down, so the Y axis is flipped.
        Math.abs(roll) > (PI.toFloat() / 2f) -> when (displayRotation) {
            Surface.ROTATION_90 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_MINUS_Y
        }
        else -> defaultAxes
    }
}

/**
 * Kotlin's % keeps the sign of the dividend, so 360 is added before a second %. For example, -30
 * gives 330, and 725 gives 5.
 */
fun normaliseHeadingDegrees(value: Float): Float =
    ((value % 360f) + 360f) % 360f
