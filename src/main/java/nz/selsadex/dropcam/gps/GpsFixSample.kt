package nz.selsadex.dropcam.gps

/**
 * A single GPS fix sample.
 */
data class GpsFixSample(
  val latitude: Double,
  val longitude: Double,
  val accuracyM: Float,
  val timestampMs: Long,
  val speedMps: Float? = null,
  val speedAccuracyMps: Float? = null,
  val bearingDeg: Float? = null,
)
