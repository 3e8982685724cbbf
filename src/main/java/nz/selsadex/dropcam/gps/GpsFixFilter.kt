/*
 * Thins a stream of GPS fixes to at most one output per interval and smooths position, speed and
 * bearing by exponential blending against state kept between calls. Callers feed fixes to process
 * in timestamp order; it returns null for dropped fixes and otherwise a copy of the sample
 * carrying the filtered values. The first fix, and any fix arriving ten seconds or more after the
 * last output, seeds the state directly. reset clears that state, so the next fix is treated as
 * the first.
 */
package nz.selsadex.dropcam.gps

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Rate-limits GPS updates and applies light, heading-aware exponential smoothing.
 *
 * At very low speed it favours the previous estimate so that stationary
 * noise decays toward the long-run centre of the fixes.
 */
class GpsFixFilter(
    private val outputIntervalMs: Long = 1_000L,
    private val deadbandM: Double = 3.0,
) {
    /**
     * Filter state, null until seeded; latitude, longitude and timestamp are always set together,
     * so a null in any of them marks an unseeded filter.
     */
    private var filteredLatitude: Double? = null
    private var filteredLongitude: Double? = null
    private var filteredSpeedMps: Double? = null
    private var filteredBearingDeg: Double? = null
    private var lastOutputTimestampMs: Long? = null

    fun reset() {
        filteredLatitude = null
        filteredLongitude = null
        filteredSpeedMps = null
        filteredBearingDeg = null
        lastOutputTimestampMs = null
    }

    fun process(sample: GpsFixSample): GpsFixSample? {
        val prevLat = filteredLatitude
        val prevLon = filteredLongitude
        val lastOutputMs = lastOutputTimestampMs

        // First fix always passes through.
        if (prevLat == null || prevLon == null || lastOutputMs == null) {
            filteredLatitude = sample.latitude
            filteredLongitude = sample.longitude
            // A negative or missing speed seeds as 0.0 rather than null, so later blending always
            // has a previous speed.
            filteredSpeedMps = sample.speedMps?.toDouble()?.coerceAtLeast(0.0) ?: 0.0
            filteredBearingDeg = sample.bearingDeg?.toDouble()?.let(::normaliseBearing)
            lastOutputTimestampMs = sample.timestampMs
            return sample.copy(
                speedMps = filteredSpeedMps?.toFloat(),
                bearingDeg = filteredBearingDeg?.toFloat(),
            )
        }

        val elapsedMs = sample.timestampMs - lastOutputMs
        // With the default 1000 ms interval, a fix 600 ms after the last output returns null
        // without touching state. An older fix gives a negative gap and is dropped the same way.
        if (elapsedMs < outputIntervalMs) return null

        // Treat long inter-fix gaps as a new track segment — snap to the
        // live fix instead of smoothing over the gap.
        if (elapsedMs >= WAKE_SNAP_GAP_MS) {
            filteredLatitude = sample.latitude
            filteredLongitude = sample.longitude
            filteredSpeedMps = sample.speedMps?.toDouble()?.coerceAtLeast(0.0) ?: 0.0
            filteredBearingDeg = sample.bearingDeg?.toDouble()?.let(::normaliseBearing)
            lastOutputTimestampMs = sample.timestampMs
            return sample.copy(
                speedMps = filteredSpeedMps?.toFloat(),
                bearingDeg = filteredBearingDeg?.toFloat(),
            )
        }

        val distanceMetres = distanceMetres(
            prevLat,
            prevLon,
            sample.latitude,
            sample.longitude,
        )
        val outputDeltaSeconds = elapsedMs / 1_000.0

        val deviceSpeedMps = sample.speedMps
            ?.toDouble()
            ?.takeIf { it >= 0.0 }
        // Without a usable device speed, speed comes from displacement over elapsed time; for
        // example, 2 m over 1.5 s gives about 1.33 m/s.
        val measuredInstantMps = distanceMetres / outputDeltaSeconds
        val instantSpeedMps = deviceSpeedMps ?: measuredInstantMps

        val deviceSpeedAccuracyMps = sample.speedAccuracyMps
            ?.toDouble()
            ?.takeIf { it >= 0.0 }

        // Slow readings blend in 30% of the change and faster ones 60%; for example, a previous
        // speed of 1.0 and an instant speed of 2.0 give 1.6.
        val speedAlpha = if (instantSpeedMps < SLOW_SPEED_MPS) 0.3 else 0.6
        val previousSpeed = filteredSpeedMps
        filteredSpeedMps = when (previousSpeed) {
            null -> instantSpeedMps
            else -> previousSpeed + speedAlpha * (instantSpeedMps - previousSpeed)
        }

        // Stationary needs an instant speed below about 0.083 m/s and, when speed accuracy is
        // known, speed plus twice that accuracy below 0.35 m/s. For example, 0.05 with accuracy
        // 0.2 gives 0.45, so the fix counts as moving.
        val stationaryByDeviceSpeed =
            instantSpeedMps < DEADBAND_SPEED_MPS &&
            (
                deviceSpeedAccuracyMps == null ||
                    instantSpeedMps + 2.0 * deviceSpeedAccuracyMps < STATIONARY_UPPER_SPEED_MPS
                )

        // Position and bearing stay put only when stationary and the fix lies within the deadband
        // distance of the filtered position.
        val skipPositionUpdate =
            stationaryByDeviceSpeed &&
                distanceMetres < deadbandM

        if (!skipPositionUpdate) {
            val dynamicSpeedKph = instantSpeedMps * 3.6
            // The weight given to the new fix grows with speed: 0.15 below 0.3 km/h, 0.3 below 0.6
            // km/h, and 0.7 otherwise.
            var alpha = when {
                dynamicSpeedKph < DEADBAND_KPH -> ALPHA_STATIC
                dynamicSpeedKph < SLOW_KPH -> ALPHA_SURVEY
                else -> ALPHA_TRANSIT
            }

            // Poor GPS accuracy: trust the new fix less, but never freeze walking
            // movement.
            val accuracyM = sample.accuracyM
            if (accuracyM > 5.0) {
                // For example, 16 m accuracy halves the weight; at 4 km/h, 0.7 × 0.5 = 0.35 is
                // then raised to the 0.55 floor.
                val accuracyAlpha = (8.0 / accuracyM).coerceAtMost(1.0)
                val floor = when {
                    dynamicSpeedKph >= 3.0 -> 0.55
                    dynamicSpeedKph >= 1.0 -> 0.38
                    dynamicSpeedKph >= SLOW_KPH -> 0.24
                    else -> 0.08
                }
                alpha = maxOf(alpha * accuracyAlpha, floor)
            }

            // Walking: favour the new fix when it moved a lot vs reported accuracy.
            if (dynamicSpeedKph >= 3.0 && distanceMetres > maxOf(6.0, accuracyM * 0.5)) {
                alpha = maxOf(alpha, 0.75)
            }

            // Latitude and longitude are blended independently and linearly in degrees.
            filteredLatitude = prevLat + (sample.latitude - prevLat) * alpha
            filteredLongitude = prevLon + (sample.longitude - prevLon) * alpha
        }

        // When the position is held, the incoming bearing is ignored and the stored bearing is
        // returned. A fix without a bearing also keeps the stored one.
        var bearingOut = sample.bearingDeg?.toDouble()?.let(::normaliseBearing)
        if (!skipPositionUpdate && bearingOut != null) {
            val prevBearing = filteredBearingDeg
            if (prevBearing != null) {
                // The delta is wrapped into [-180, 180] so blending takes the short way round. For
                // example, going from 350 to 10 gives a delta of 20, and with alpha 0.5 the output
                // is 0.
                var delta = bearingOut - prevBearing
                if (delta > 180.0) delta -= 360.0
                if (delta < -180.0) delta += 360.0
                val bearingAlpha = if (instantSpeedMps < SLOW_SPEED_MPS) 0.25 else 0.5
                bearingOut = normaliseBearing(prevBearing + bearingAlpha * delta)
            }
            filteredBearingDeg = bearingOut
        }

        // The timestamp advances even when the position is held, so the interval is always
        // measured from the last emitted fix.
        lastOutputTimestampMs = sample.timestampMs

        // The non-null assertions hold because this path requires both stored coordinates to be
        // non-null on entry, and it only ever replaces them with values.
        return sample.copy(
            latitude = filteredLatitude!!,
            longitude = filteredLongitude!!,
            speedMps = filteredSpeedMps?.toFloat(),
            bearingDeg = filteredBearingDeg?.toFloat(),
        )
    }

    private fun distanceMetres(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double,
    ): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val deltaPhi = phi2 - phi1
        val deltaLambda = Math.toRadians(lon2 - lon1)
        // Haversine great-circle distance on a sphere of radius 6,371 km. Clamping sqrt(a) to 1
        // keeps asin defined when rounding pushes it just above 1.
        val a = sin(deltaPhi / 2.0) * sin(deltaPhi / 2.0) +
            cos(phi1) * cos(phi2) *
            sin(deltaLambda / 2.0) * sin(deltaLambda / 2.0)
        val c = 2.0 * asin(minOf(1.0, sqrt(a)))
        return EARTH_RADIUS_M * c
    }

    /**
     * Maps any angle into [0, 360); for example, -30 becomes 330 and 720 becomes 0.
     */
    private fun normaliseBearing(bearing: Double): Double =
        ((bearing % 360.0) + 360.0) % 360.0

    private companion object {
        const val DEADBAND_KPH = 0.3
        const val SLOW_KPH = 0.6
        /** Below ~0.6 km/h — gentle adaptive pull so quiet walking does not snap instantly. */
        const val SLOW_SPEED_MPS = SLOW_KPH / 3.6
        const val ALPHA_TRANSIT = 0.7
        const val ALPHA_SURVEY = 0.3
        const val ALPHA_STATIC = 0.15
        const val EARTH_RADIUS_M = 6_371_000.0

        /** Treat the GPS as stationary only below ~0.3 km/h measured motion. */
        const val DEADBAND_SPEED_MPS = DEADBAND_KPH / 3.6
        /**
         * Upper bound for speed plus twice its reported accuracy in the stationary test.
         */
        const val STATIONARY_UPPER_SPEED_MPS = 0.35
        /**
         * Gaps between fixes at least this long reset the filter to the
         * incoming fix instead of smoothing against the previous estimate.
         */
        const val WAKE_SNAP_GAP_MS = 10_000L
    }
}
