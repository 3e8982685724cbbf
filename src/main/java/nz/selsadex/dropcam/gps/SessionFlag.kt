package nz.selsadex.dropcam.gps

import android.content.Context

/**
 * Records the wall-clock time of the most recent user-initiated launch, so that a later launch can
 * tell via [isWithinSurveyWindow] whether it falls within the same survey session.
 */
object SessionFlag {
    private const val PREFS = "gps_session"
    private const val KEY_LAST_USER_START_MS = "lastUserStartMs"

    /** Default survey window: 12 hours. */
    const val SURVEY_WINDOW_MS: Long = 12L * 60 * 60 * 1000

    /** Record that the app was launched just now by the user. */
    fun markLaunched(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_USER_START_MS, System.currentTimeMillis())
            .apply()
    }

    /** Clear the recorded user-launch timestamp, forcing the next [isWithinSurveyWindow] call to
     *  return false regardless of how recently [markLaunched] ran. */
    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_LAST_USER_START_MS)
            .apply()
    }

    /** Epoch millis of the last recorded user launch, or 0 if never recorded. */
    fun lastUserStartMs(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_USER_START_MS, 0L)

    /** True if a user launch was recorded within [windowMs] of now. Returns false if nothing was
     *  ever recorded. */
    fun isWithinSurveyWindow(ctx: Context, windowMs: Long = SURVEY_WINDOW_MS): Boolean {
        val last = lastUserStartMs(ctx)
        // 0 is the default for an absent key, so a cleared or never-set flag falls outside the
        // window.
        if (last <= 0L) return false
        val now = System.currentTimeMillis()
        // A future-dated `last` (clock skew) is treated as within the window.
        if (last > now) return true
        // Strictly less: exactly 12 h after the launch counts as outside.
        return (now - last) < windowMs
    }
}
