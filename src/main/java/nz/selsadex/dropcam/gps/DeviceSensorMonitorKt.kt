@file:JvmName("DeviceSensorMonitorKt")

package nz.selsadex.dropcam.gps

import android.hardware.SensorManager
import android.view.Surface
import kotlin.math.PI

/**
 * Bounds are inclusive; null, NaN and infinite values all give null.
 */
fun plausibleSensorReading(value: Float?, minimum: Float, maximum: Float): Float? =
    value?.takeIf { it.isFinite() && it in minimum..maximum }

/**
 * Returns the shortest signed turn in -180..180. Example: next 10, current 350 gives -340,
 * corrected to +20.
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
    // A timestamp of zero or less means no reading, and a negative age is rejected, so future
    // timestamps are never usable.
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

    // 45° in radians, about 0.785.
    val nearPole = 45.0f * PI.toFloat() / 180f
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
 * Kotlin's % keeps the dividend's sign, so 360 is added and the modulo is taken again. Examples:
 * -90 gives 270, and 725 gives 5.
 */
fun normaliseHeadingDegrees(value: Float): Float =
    ((value % 360f) + 360f) % 360f
