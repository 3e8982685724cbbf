/*
 * Converts one GPS fix to and from a single line of JSON with short keys, writing optional fields
 * only when they are present. Parsing splits the text on commas and colons, needs t, lat and lon,
 * and treats every other key as optional.
 */
package nz.selsadex.dropcam.gps

/**
 * One logged fix. Serialised as one JSON object per line.
 * Null fields are omitted.
 */
data class TrackPoint(
    val timeMs: Long,
    val lat: Double,
    val lon: Double,
    val accuracy: Float?,
    val alt: Double?,
    val speedMps: Float?,
    val bearingDeg: Float?,
    val satsUsed: Int?,
) {
    /** Minimal NDJSON line. */
    fun toJsonLine(): String {
        val s = StringBuilder(160)
        s.append("{\"t\":").append(timeMs)
        s.append(",\"lat\":").append(lat)
        s.append(",\"lon\":").append(lon)
        // Null fields add no key, so the parser finds nothing under that key and restores null.
        accuracy?.let { s.append(",\"acc\":").append(it) }
        alt?.let { s.append(",\"alt\":").append(it) }
        speedMps?.let { s.append(",\"spd\":").append(it) }
        bearingDeg?.let { s.append(",\"hdg\":").append(it) }
        satsUsed?.let { s.append(",\"sats\":").append(it) }
        s.append('}')
        return s.toString()
    }

    companion object {
        /** Parses a line written by [toJsonLine]; null on anything not recognised. */
        fun fromJsonLine(line: String): TrackPoint? {
            // Splitting on commas only works because every value is a bare number with no commas
            // or nesting; for example {"t":5,"lat":1.5,"lon":2.5} gives the keys t, lat and lon.
            val body = line.trim().removePrefix("{").removeSuffix("}")
            if (body.isEmpty()) return null
            val kv = HashMap<String, String>()
            for (part in body.split(",")) {
                // With limit 2, only the first colon separates key from value.
                val pair = part.split(":", limit = 2)
                if (pair.size != 2) continue
                // If a key appears twice, the later value replaces the earlier one.
                kv[pair[0].trim().trim('"')] = pair[1].trim()
            }
            // A missing or unparsable t, lat or lon makes the whole call return null through the
            // elvis returns.
            return TrackPoint(
                timeMs = kv["t"]?.toLongOrNull() ?: return null,
                lat = kv["lat"]?.toDoubleOrNull() ?: return null,
                lon = kv["lon"]?.toDoubleOrNull() ?: return null,
                accuracy = kv["acc"]?.toFloatOrNull(),
                alt = kv["alt"]?.toDoubleOrNull(),
                speedMps = kv["spd"]?.toFloatOrNull(),
                bearingDeg = kv["hdg"]?.toFloatOrNull(),
                satsUsed = kv["sats"]?.toIntOrNull(),
            )
        }
    }
}
