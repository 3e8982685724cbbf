package nz.selsadex.dropcam.gps

import java.io.IOException

/**
 * Seam for tests: the uploader never sees a real socket. Default [HttpTeamTransport]
 * performs the POST. Implementations must throw [IOException] on transport-level
 * failures (the uploader treats them as transient and keeps the queue) and return
 * an HTTP status otherwise — 4xx included, so the uploader can distinguish
 * end-of-session (404/409/410) from a batch problem.
 */
interface TeamTransport {
    /**
     * Runs outside the uploader's lock, so a slow POST holds up later flush ticks but never
     * offer().
     */
    @Throws(IOException::class)
    fun post(url: String, form: Map<String, String>): TeamReply
}
