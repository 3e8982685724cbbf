package nz.selsadex.dropcam.gps

/** A platform-free location fix for the team tracker. */
data class TeamFix(
    val timeMs: Long,
    val lat: Double, val lon: Double,
    val accuracyM: Float? = null, val speedMps: Float? = null, val headingDeg: Float? = null,
    val altitudeM: Double? = null,
)
