package nz.selsadex.dropcam.gps

import java.io.IOException
import java.net.URL
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONException
import org.json.JSONObject

/**
 * Live team "who's where" position sharing, uploader side. While a
 * shared-location session is active, each offered fix is batched and POSTed
 * so the member's dot moves on everyone else's map.
 *
 * ## Design
 *
 *  - Fixes arrive through [offer].
 *  - Batches into POSTs to the session's `post_url` with the
 *    `member_id` + `member_token` needed.
 *  - Adaptive cadence: a MINIMUM-DISTANCE gate (default 5 m — nothing new
 *    to show when you haven't moved) plus a heartbeat interval (default
 *    30 s — "still here" while stationary). Server-returned hints
 *    (`min_distance_m` / `heartbeat_s` / `post_interval_s`) in a 2xx reply
 *    override the defaults when present.
 *  - Spool-and-forward: a bounded FIFO queue dropped from the head
 *    (at 20 000 queued fixes), kept across connection failures, and flushed
 *    in ordered batches once connectivity returns.
 *  - Ended session (404/409/410 reply) → sharing stops.
 *
 * The member token is a secret: it is never included in [statusJson].
 *
 * Transport is injectable ([TeamTransport]); timestamps come from the
 * injectable [now] clock — unit-testable without Android or a socket.
 */
class TeamUploader(
    private val transport: TeamTransport = HttpTeamTransport,
    private val now: () -> Long = System::currentTimeMillis,
) {

    /** Metres between posted points while the phone keeps moving. */
    @Volatile
    var minDistanceM: Double = DEFAULT_MIN_DISTANCE_M
        private set

    /** Stationary heartbeat cadence, ms ("still here" + member freshness). */
    @Volatile
    var heartbeatMs: Long = DEFAULT_HEARTBEAT_MS
        private set

    /** Server-requested POST cadence, ms (defaults to the flush interval). */
    @Volatile
    var postIntervalMs: Long = FLUSH_INTERVAL_MS
        private set

    private var session: TeamShareSession? = null

    /** The spool: the current session's fixes, in time order. */
    private val queue = ArrayDeque<TeamFix>()

    private var lastKept: TeamFix? = null
    private var lastPostAtMs = 0L

    private var executor: ScheduledExecutorService? = null

    @Volatile
    var lastSentAtMs: Long = 0
        private set

    @Volatile
    var lastError: String = ""
        private set

    /** The active session, or null when sharing is off. */
    @Synchronized
    fun session(): TeamShareSession? = session

    /** Pending fixes in the spool (surfaced by [statusJson]). */
    @Synchronized
    fun queued(): Int = queue.size

    /**
     * Begin posting to [next]. The spool is dropped when the member or the
     * post URL changes — a different member's fixes must never be flushed to
     * the old URL, and a different member must never inherit the old queue.
     * The flush thread starts on first use and lives until [stop].
     */
    @Synchronized
    fun start(next: TeamShareSession) {
        // With no current session the left side is null, so the very first start always clears the
        // spool.
        val samePair = session?.memberId == next.memberId &&
                session?.postUrl == next.postUrl
        if (!samePair) {
            queue.clear()
            lastKept = null
        }
        session = next
        lastError = ""
        // A restart reuses the running flush thread, so there are never two tickers.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor().also {
                // Cheap ticks; a fixed-delay BACKGROUND thread, never main.
                it.scheduleWithFixedDelay(
                    ::flushQuietly, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS,
                    TimeUnit.MILLISECONDS,
                )
            }
        }
    }

    /** Drop the session and its spool: sharing stops, nothing queued. */
    @Synchronized
    fun stop() {
        session = null
        queue.clear()
        lastKept = null
        // shutdownNow interrupts a POST in flight; its result then finds an empty spool.
        executor?.shutdownNow()
        executor = null
    }

    /**
     * Feed one fix. Applies the min-distance + heartbeat gates. No-op when idle.
     */
    @Synchronized
    fun offer(fix: TeamFix) {
        if (session == null) return
        val prev = lastKept
        val keep = when {
            prev == null -> true
            // A zero gap lands here, so a duplicate timestamp is dropped. Example: kept at 10 000
            // ms, next at 10 600 ms, dropped.
            fix.timeMs - prev.timeMs in 0 until MIN_GAP_MS -> false // hard floor
            // Must follow the floor check: `0 until` excludes negatives, so only a fix older than
            // lastKept reaches this.
            fix.timeMs - prev.timeMs < 0 -> true // out-of-order fixes bypass the gates
            // Dropped only when both hold. 3 m after 12 s is dropped; 3 m after 30 s passes as a
            // heartbeat.
            distanceM(prev.lat, prev.lon, fix.lat, fix.lon) < minDistanceM &&
                    fix.timeMs - prev.timeMs < heartbeatMs -> false
            else -> true
        }
        if (!keep) return
        lastKept = fix
        if (queue.size >= MAX_QUEUED) queue.pollFirst() // drop the oldest when full
        queue.addLast(fix)
    }

    /**
     * A task that throws stops all later scheduleWithFixedDelay runs, so every exception ends
     * here.
     */
    private fun flushQuietly() {
        try {
            flush()
        } catch (_: Exception) {
            // Never let a flush error kill the scheduled thread.
        }
    }

    /**
     * Post the oldest [BATCH_SIZE] queued fixes as one batch. Returns the
     * outcome; drains the sent fixes from the spool on a 2xx. Must be called
     * from a background thread ([flushQuietly] guarantees that) — never invoke on main.
     */
    fun flush(): Result {
        val target: TeamShareSession
        val batch: List<TeamFix>
        synchronized(this) {
            target = session ?: return Result.IDLE
            if (queue.isEmpty()) return Result.IDLE
            // With a 5 000 ms interval a tick measured at 4 600 ms still posts (4 600 ≥ 4 500).
            // lastPostAtMs starts at 0, so the first batch goes at once.
            if (now() - lastPostAtMs < postIntervalMs - TICK_SLACK_MS) return Result.IDLE
            // Stamped before the POST, so a failed attempt also waits a full interval.
            lastPostAtMs = now()
            // take copies; fixes offered during the POST join the queue behind this batch.
            batch = queue.take(BATCH_SIZE)
        }
        // The POST runs outside the lock so offer() keeps accepting fixes meanwhile.
        val reply = try {
            transport.post(
                target.postUrl,
                mapOf(
                    "member_id" to target.memberId,
                    "member_token" to target.memberToken,
                    "fixes" to fixesJson(batch),
                ),
            )
        } catch (_: IOException) {
            lastError = "No connection"
            return Result.WAITING // keep the queue; retry on the next tick
        }
        // Hints come only from a 2xx body; error bodies never change cadence.
        if (reply.status in 200..299) {
            applyHints(reply.body)
        }
        synchronized(this) {
            return when (reply.status) {
                in 200..299 -> {
                    // Drops the batch's own fixes, not a count, so fixes queued during the POST
                    // survive.
                    dropSent(batch)
                    lastSentAtMs = now()
                    lastError = ""
                    Result.SENT
                }
                // Session gone or token no longer honoured: the share is over.
                404, 409, 410 -> {
                    // The flush thread keeps ticking; with no session every tick returns IDLE
                    // until start() or stop(). A session that start() put in place during the
                    // POST is not the one that ended.
                    if (session == target) {
                        session = null
                        queue.clear()
                        lastError = "Sharing ended by the server"
                    }
                    Result.ENDED
                }
                else -> {
                    // 408 and 429 count as retryable, like 5xx, so the batch stays queued.
                    if (reply.status in 400..499 && reply.status != 408 && reply.status != 429) {
                        // A batch-level problem. Dropping beats wedging the spool.
                        dropSent(batch)
                        lastError = "Server refused a batch (${reply.status})"
                        Result.DROPPED
                    } else {
                        lastError = "Server busy (${reply.status})"
                        Result.WAITING
                    }
                }
            }
        }
    }

    /**
     * Pick up server-requested cadence hints from the 2xx body. Missing
     * values leave the current settings; out-of-range values are clamped.
     * A plain regex over the body.
     */
    private fun applyHints(body: String) {
        hint(body, "min_distance_m")?.let { min ->
            minDistanceM = min.coerceIn(1.0, 200.0)
        }
        hint(body, "heartbeat_s")?.let { hb ->
            heartbeatMs = (hb * 1000).toLong().coerceIn(5_000, 600_000)
        }
        hint(body, "post_interval_s")?.let { interval ->
            postIntervalMs = (interval * 1000).toLong().coerceIn(2_000, 120_000)
        }
    }

    /**
     * Drains the head of the spool while it holds the sent fixes; an out-of-order fix may sit
     * anywhere in the batch, so no timestamp marks its end.
     */
    private fun dropSent(batch: List<TeamFix>) {
        val sent = batch.toHashSet()
        while (queue.isNotEmpty() && queue.peekFirst() in sent) queue.pollFirst()
    }

    /**
     * Minimal status JSON. `type` discriminates from the other streams.
     * `memberToken` is deliberately absent — it is a secret that must never
     * reach the WebView or a log.
     */
    @Throws(JSONException::class)
    fun statusJson(): JSONObject {
        // session() and queued() lock separately, so the fields can come from different moments.
        val s = session()
        return JSONObject().apply {
            put("type", "team_share_status")
            put("active", s != null)
            put("survey", s?.surveyName ?: JSONObject.NULL)
            put("memberId", s?.memberId ?: JSONObject.NULL)
            put("queued", queued())
            put("lastSentAt", lastSentAtMs)
            put("lastError", lastError)
        }
    }

    /** Outcome of one [flush] tick. */
    enum class Result { IDLE, SENT, WAITING, ENDED, DROPPED }

    companion object {
        const val DEFAULT_MIN_DISTANCE_M = 5.0
        const val DEFAULT_HEARTBEAT_MS = 30_000L
        const val FLUSH_INTERVAL_MS = 5_000L

        /** Hard floor between kept fixes. */
        const val MIN_GAP_MS = 1_000L
        const val BATCH_SIZE = 300
        const val MAX_QUEUED = 20_000

        /** Slack so a measured 5 s gap isn't skipped by timer jitter. */
        private const val TICK_SLACK_MS = 500L

        // ---- Pure helpers (unit-testable without touching the transport) ----

        /** True when [url] is an https endpoint on the allowed host set. */
        fun isAllowedPostUrl(url: String?): Boolean {
            val u = try {
                URL(url ?: return false)
            } catch (_: Exception) {
                return false
            }
            val host = u.host?.lowercase() ?: return false
            // The leading dot stops a name like "xteam.example" from matching.
            return u.protocol == "https" && (host == "team.example" || host.endsWith(".team.example"))
        }

        /** Flat metre distance — fine over block scale, not a geodesic library. */
        fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val mPerDegLat = 111_320.0
            // At latitude 60°, cos is 0.5, so one degree of longitude is about 55 660 m.
            val mPerDegLon = mPerDegLat * cos(Math.toRadians((lat1 + lat2) / 2))
            val dy = (lat2 - lat1) * mPerDegLat
            val dx = (lon2 - lon1) * mPerDegLon
            return sqrt(dx * dx + dy * dy)
        }

        /** The `fixes` JSON array for one batch; non-finite optional values are left out. */
        fun fixesJson(fixes: List<TeamFix>): String = fixes.joinToString(",", "[", "]") { f ->
            StringBuilder("{\"t\":").append(f.timeMs)
                .append(",\"lat\":").append(f.lat)
                .append(",\"lon\":").append(f.lon)
                .apply {
                    // Written as Float to keep the payload short; altitude stays Double.
                    f.accuracyM?.takeIf { it.isFinite() }?.let { append(",\"acc\":").append(it) }
                    f.speedMps?.takeIf { it.isFinite() }?.let { append(",\"spd\":").append(it) }
                    f.headingDeg?.takeIf { it.isFinite() }?.let { append(",\"hdg\":").append(it) }
                    f.altitudeM?.takeIf { it.isFinite() }?.let { append(",\"alt\":").append(it) }
                }
                .append("}")
                .toString()
        }

        /** Pull a numeric cadence hint from the server 2xx body, else null. */
        fun hint(body: String, name: String): Double? {
            // The first match anywhere in the body wins, nested objects included. Negative values
            // are captured and then raised to each setting's lower bound.
            val re = Regex("\"${Regex.escape(name)}\"\\s*:\\s*(-?[0-9]+(?:\\.[0-9]+)?)")
            return re.find(body)?.groupValues?.get(1)?.toDoubleOrNull()
        }
    }
}
