/*
 * Holds one timestamped reading of compass, pressure, temperature and light sensors, pairing each
 * availability flag with a reading that defaults to null.
 */
package nz.selsadex.dropcam.gps

data class DeviceSensorSnapshot(
    val timestampMs: Long,
    val compassAvailable: Boolean,
    val magneticHeadingDeg: Float? = null,
    val compassAccuracy: Int? = null,
    val compassTimestampMs: Long = 0L,
    val compassSource: String? = null,
    val pressureAvailable: Boolean,
    val pressureHpa: Float? = null,
    val temperatureAvailable: Boolean,
    val ambientTemperatureC: Float? = null,
    val lightAvailable: Boolean,
    val illuminanceLux: Float? = null,
)
