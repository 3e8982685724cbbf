package nz.selsadex.dropcam.gps

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Persists the GPS track to BOTH NDJSON and GPX formats in app-specific storage.
 *
 * NDJSON (`.ndjson`) is written FIRST as the canonical, append-only log. Every incoming
 * [TrackPoint] gets one line appended and synced to storage.
 *
 * GPX (`.gpx`) is rewritten from the in-memory point buffer on a debounced schedule (at most
 * about every 5 s) as a convenience export. A missing, empty or stale GPX can be rebuilt from
 * its NDJSON with [rebuildOrphanedGpx].
 *
 * Files live at:
 *   <files dir>/tracks/track-YYYYMMDD-HHmmss.ndjson
 *   <files dir>/tracks/track-YYYYMMDD-HHmmss.gpx
 */
class TrackPersistor(context: Context) {

    /**
     * Every date format is built in UTC and Locale.US, so file stamps and GPX times do not shift
     * with the device zone or language.
     */
    companion object {
        private const val TAG = "TrackPersistor"
        private const val GPX_DEBOUNCE_MS: Long = 5_000L
        private const val REPLAY_LOOKBACK_MS: Long = 12L * 60 * 60 * 1000
        private const val REPLAY_MIN_INTERVAL_MS: Long = 500L
        /** Keep 30 days of track files; older sessions are pruned by [pruneOldFiles]. */
        private const val RETENTION_MS: Long = 30L * 24 * 60 * 60 * 1000

        /**
         * A new SimpleDateFormat per call, because one instance is not safe to share across
         * threads. Example: epoch 0 gives "19700101-000000".
         */
        private fun stampFor(ms: Long): String {
            val fmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            return fmt.format(Date(ms))
        }

        private fun isoUtc(ms: Long): String {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            return fmt.format(Date(ms))
        }

        /**
         * "&" is replaced first so the "&" inside entities added by later replacements is not
         * escaped a second time.
         */
        private fun escapeXml(s: String): String = s
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }

    private val rootDir: File
    private val sessionStamp: String
    private val ndjsonFile: File
    private val gpxFile: File

    private val ioThread = HandlerThread("TrackPersistor").apply { start() }
    private val ioHandler = Handler(ioThread.looper)
    /**
     * Written on the IO thread but read by pointsSince on the caller's thread, so every access
     * locks on the list itself.
     */
    private val pointBuffer = ArrayList<TrackPoint>(4096)
    @Volatile private var pointsWritten: Int = 0

    /** Total points persisted this session. Safe to read from any thread. */
    fun pointsWritten(): Int = pointsWritten
    @Volatile private var lastGpxFlushAtMs: Long = 0L
    private var gpxRewriteScheduled: Boolean = false

    init {
        // Prefer the external files dir; fall back to internal storage if that's unavailable.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        rootDir = File(base, "tracks").apply { mkdirs() }
        sessionStamp = stampFor(System.currentTimeMillis())
        ndjsonFile = File(rootDir, "track-$sessionStamp.ndjson")
        gpxFile = File(rootDir, "track-$sessionStamp.gpx")
    }

    /** The active session's NDJSON and GPX files. */
    fun sessionFiles(): Pair<File, File> = Pair(ndjsonFile, gpxFile)

    /**
     * All persisted track points with timeMs > [sinceMs] (and within the replay lookback
     * window), as an oldest-first list, de-duplicated and downsampled. Covers older sessions'
     * NDJSON files too — those modified recently enough to plausibly contain such points —
     * and the in-memory buffer.
     *
     * Blocking file IO: call off the UI thread.
     */
    fun pointsSince(sinceMs: Long, maxPoints: Int): List<TrackPoint> {
        val lookbackCutoffMs = System.currentTimeMillis() - REPLAY_LOOKBACK_MS
        // Never look further back than the replay lookback window.
        val cutoffMs = maxOf(sinceMs, lookbackCutoffMs)
        val result = LinkedHashMap<String, TrackPoint>()

        try {
            val candidates = rootDir.listFiles { f ->
                f.name.startsWith("track-") && f.name.endsWith(".ndjson")
            }?.sortedBy { it.name } ?: emptyList<File>()
            for (file in candidates) {
                // A file last written before the cutoff is skipped without being read.
                if (file.lastModified() < cutoffMs) continue  // file clearly older than cutoff
                file.bufferedReader().use { reader ->
                    reader.lineSequence().forEach { line ->
                        val p = TrackPoint.fromJsonLine(line) ?: return@forEach
                        if (p.timeMs > cutoffMs) {
                            // The key is time, lat and lon, so a point found both in an NDJSON
                            // file and in the buffer is kept once, and the later copy wins.
                            result["${p.timeMs}:${p.lat}:${p.lon}"] = p
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "pointsSince failed", e)
        }

        synchronized(pointBuffer) {
            for (p in pointBuffer) {
                if (p.timeMs > cutoffMs) result["${p.timeMs}:${p.lat}:${p.lon}"] = p
            }
        }

        val sorted = result.values.sortedBy { it.timeMs }
        val downsampled = downsampleForReplay(sorted)
        // Keeps the newest points. A maxPoints of zero or less is treated as 1.
        return downsampled.takeLast(maxPoints.coerceAtLeast(1))
    }

    /** Keep only points at least [REPLAY_MIN_INTERVAL_MS] after the previously kept one. */
    private fun downsampleForReplay(points: List<TrackPoint>): List<TrackPoint> {
        val out = ArrayList<TrackPoint>(points.size)
        var lastTime = Long.MIN_VALUE
        for (p in points) {
            // The sentinel check comes first, so the first point is always kept and the
            // subtraction never runs against Long.MIN_VALUE. Example: times 0, 300, 600 and 900 ms
            // keep only 0 and 600.
            if (lastTime == Long.MIN_VALUE || p.timeMs - lastTime >= REPLAY_MIN_INTERVAL_MS) {
                out.add(p)
                lastTime = p.timeMs
            }
        }
        return out
    }

    /**
     * For every NDJSON track file whose GPX is missing, empty or older than the NDJSON,
     * regenerate the GPX from the NDJSON. Runs on the IO thread.
     */
    fun rebuildOrphanedGpx() {
        ioHandler.post {
            try {
                val allFiles = rootDir.listFiles { f ->
                    f.name.startsWith("track-") && f.name.endsWith(".ndjson")
                } ?: emptyArray<File>()
                for (nd in allFiles) {
                    val g = File(nd.parentFile, nd.nameWithoutExtension + ".gpx")
                    // A GPX is rebuilt when it is absent, zero-length, or older than its NDJSON.
                    if (!g.exists() || g.length() <= 0L || g.lastModified() < nd.lastModified()) {
                        regenerateGpxFromNdjson(nd, g)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "rebuildOrphanedGpx failed", e)
            }
        }
    }

    /** Delete persisted track files older than the retention window. */
    fun pruneOldFiles() {
        ioHandler.post {
            try {
                val cutoff = System.currentTimeMillis() - RETENTION_MS
                rootDir.listFiles { f -> f.name.startsWith("track-") }?.forEach { file ->
                    // Never touch the active session's files.
                    if (file.name == ndjsonFile.name || file.name == gpxFile.name) return@forEach
                    if (file.lastModified() < cutoff) {
                        if (file.delete()) Log.i(TAG, "Pruned old track file ${file.name}")
                        else Log.w(TAG, "Failed to prune ${file.name}")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "pruneOldFiles failed", e)
            }
        }
    }

    /**
     * Append a fix. The NDJSON write happens synchronously on the IO thread; the GPX flush
     * is debounced so we don't re-serialise the whole buffer on every point.
     */
    fun append(point: TrackPoint) {
        ioHandler.post {
            try {
                FileOutputStream(ndjsonFile, /*append*/ true).use { fos ->
                    val line = point.toJsonLine() + "\n"
                    fos.write(line.toByteArray(Charsets.UTF_8))
                    // The sync runs for every point. A crash loses at most the line being written.
                    fos.fd.sync()  // ensure the NDJSON line is on stable storage before the next write
                }
                // The point is buffered and counted only after its NDJSON line has been written,
                // so a failed write leaves it out of both.
                synchronized(pointBuffer) { pointBuffer.add(point) }
                pointsWritten++
                scheduleGpxRewrite()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to append track point", e)
            }
        }
    }

    /**
     * Discard every buffered track point and all persisted track files (this session's
     * NDJSON + GPX and any previous-session files). Safe to call while tracking is running:
     * runs on the same IO handler thread as appends, so it cannot race a concurrent write.
     */
    fun clearAll() {
        ioHandler.post {
            try {
                synchronized(pointBuffer) { pointBuffer.clear() }
                // Resetting the last flush time lets the next appended point rewrite the GPX
                // without delay.
                pointsWritten = 0
                lastGpxFlushAtMs = 0L
                // A rewrite that was already posted still runs, but it finds the buffer empty and
                // writes nothing.
                synchronized(this) { gpxRewriteScheduled = false }

                rootDir.listFiles { f ->
                    f.name.startsWith("track-")
                }?.forEach { file ->
                    if (!file.delete()) {
                        Log.w(TAG, "Failed to delete persisted track file ${file.name}")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "clearAll failed", e)
            }
        }
    }

    /**
     * Blocking best-effort flush: waits up to 2 s for queued work and a GPX rewrite on the
     * IO thread. Must not be called on the IO handler thread.
     */
    fun flush() {
        try {
            val latch = CountDownLatch(1)
            ioHandler.post {
                try { rewriteGpx() } finally { latch.countDown() }
            }
            // The wait is capped at 2 s and the result is ignored, so a slow rewrite is not waited
            // for.
            latch.await(2L, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "flush failed", e)
        }
    }

    /** Final flush, then release the IO thread. */
    fun shutdown() {
        // quitSafely drops delayed messages that are not yet due, which would include a pending
        // debounced rewrite. flush queues a rewrite right away, behind the appends already posted.
        flush()
        ioThread.quitSafely()
    }

    private fun scheduleGpxRewrite() {
        synchronized(this) {
            // Only one rewrite is pending at a time. Points appended in the meantime are picked up
            // by its snapshot.
            if (gpxRewriteScheduled) return
            val now = System.currentTimeMillis()
            // Example: a last flush 2 s ago gives a delay of 3000 ms. After a reset to 0 the delay
            // is 0.
            val delay = if (now - lastGpxFlushAtMs >= GPX_DEBOUNCE_MS) 0L
            else GPX_DEBOUNCE_MS - (now - lastGpxFlushAtMs)
            gpxRewriteScheduled = true
            ioHandler.postDelayed({
                // The flag is cleared before the snapshot is taken, so any point appended later
                // schedules a new rewrite.
                synchronized(this) { gpxRewriteScheduled = false }
                rewriteGpx()
            }, delay)
        }
    }

    /** Rewrite the whole GPX file from the in-memory buffer. Called on the IO thread. */
    private fun rewriteGpx() {
        val snapshot: List<TrackPoint> = synchronized(pointBuffer) { pointBuffer.toList() }
        // An empty buffer leaves the existing GPX untouched rather than writing one with no
        // points.
        if (snapshot.isEmpty()) return
        try {
            // The GPX is written to a temp file and then renamed, so when the rename succeeds
            // readers never see a half-written GPX. The fallback copies the bytes instead.
            val tmp = File(rootDir, gpxFile.name + ".tmp")
            FileOutputStream(tmp).use { fos ->
                val xml = buildGpx(snapshot)
                fos.write(xml.toByteArray(Charsets.UTF_8))
                fos.fd.sync()
            }
            // Atomic-ish replace.
            if (!tmp.renameTo(gpxFile)) {
                gpxFile.writeBytes(tmp.readBytes())
                tmp.delete()
            }
            lastGpxFlushAtMs = System.currentTimeMillis()
        } catch (e: Exception) {
            Log.e(TAG, "GPX rewrite failed", e)
        }
    }

    /** Read [nd] line-by-line and write a fresh [gpx] from the points found. */
    private fun regenerateGpxFromNdjson(nd: File, gpx: File) {
        val points = mutableListOf<TrackPoint>()
        try {
            nd.bufferedReader().use { reader ->
                reader.lineSequence().forEach { line ->
                    TrackPoint.fromJsonLine(line)?.let { points.add(it) }
                }
            }
            // An NDJSON file with no parsable lines gets no GPX, so the next rebuild pass tries it
            // again.
            if (points.isEmpty()) return
            FileOutputStream(gpx).use { fos ->
                val xml = buildGpx(points)
                fos.write(xml.toByteArray(Charsets.UTF_8))
                fos.fd.sync()
            }
            Log.i(TAG, "Recovered GPX from orphaned NDJSON: ${gpx.name} (${points.size} points)")
        } catch (e: Exception) {
            Log.w(TAG, "regenerateGpxFromNdjson failed for ${nd.name}", e)
        }
    }

    /** Build a minimal but valid GPX 1.1 document from a list of track points. */
    private fun buildGpx(points: List<TrackPoint>): String {
        val trackName = "Dropcam Survey App session $sessionStamp"
        val sb = StringBuilder(points.size * 160 + 64)
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<gpx version=\"1.1\" creator=\"Dropcam Survey App\" ")
        sb.append("xmlns=\"http://www.topografix.com/GPX/1/1\" ")
        sb.append("xmlns:dgps=\"https://gps-schema.example/xmlschema/dropcam-gps/v1\">\n")
        sb.append("  <metadata>\n")
        sb.append("    <name>").append(escapeXml(trackName)).append("</name>\n")
        // Callers never pass an empty list, so first() is safe to use here.
        sb.append("    <time>").append(isoUtc(points.first().timeMs)).append("</time>\n")
        sb.append("  </metadata>\n")
        sb.append("  <trk>\n")
        sb.append("    <name>").append(escapeXml(trackName)).append("</name>\n")
        sb.append("    <trkseg>\n")
        for (p in points) {
            sb.append("      <trkpt lat=\"").append(p.lat).append("\" lon=\"").append(p.lon).append("\">")
            p.alt?.let { sb.append("<ele>").append(it).append("</ele>") }
            sb.append("<time>").append(isoUtc(p.timeMs)).append("</time>")
            if (p.accuracy != null || p.satsUsed != null) {
                sb.append("<extensions>")
                p.accuracy?.let { sb.append("<dgps:accuracy_m>").append(it).append("</dgps:accuracy_m>") }
                p.satsUsed?.let { sb.append("<dgps:sats_in_fix>").append(it).append("</dgps:sats_in_fix>") }
                sb.append("</extensions>")
            }
            sb.append("</trkpt>\n")
        }
        sb.append("    </trkseg>\n")
        sb.append("  </trk>\n")
        sb.append("</gpx>\n")
        return sb.toString()
    }
}
