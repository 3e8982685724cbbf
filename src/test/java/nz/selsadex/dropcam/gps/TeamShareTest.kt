package nz.selsadex.dropcam.gps

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import nz.selsadex.dropcam.gps.stubs.TeamServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TeamShareTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Taken once per test; fix times are offsets from it, so a fix at 2 seconds is expected at the
   * server as startMs + 2000.
   */
  private val startMs = System.currentTimeMillis()

  /** A fix [northM] metres north of the start, [seconds] after it. */
  private fun fix(northM: Double, seconds: Int) {
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
      Location(LocationManager.GPS_PROVIDER).apply {
        // One degree of latitude is about 111,320 m, so 30 m north adds about 0.00027 degrees.
        latitude = -41.0 + northM / 111_320.0
        longitude = 174.0
        accuracy = 3f
        time = startMs + seconds * 1000L
        // Kept in step with time, so both clocks put fix n at n seconds.
        elapsedRealtimeNanos = seconds * 1_000_000_000L
      },
    )
    // Idling delivers the simulated fix to listeners before the test asks for status.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun keptFixesArriveInOrderHintsChangeTheCadenceAndAnEndedSessionStopsTheShare() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val service = Robolectric.buildService(GpsWebSocketService::class.java).create()
    val server = TeamServer(mapOf("m1" to "t1")).start()
    // Set before the first post, so its 2xx reply carries a 100 m minimum distance and a 2 s post
    // interval.
    server.hints = JSONObject().put("min_distance_m", 100).put("heartbeat_s", 600).put("post_interval_s", 2)
    val page = page()
    val status = JSONObject().put("type", "team_share_status")
    page.ask(
      JSONObject().put("type", "team_share_start").put("post_url", server.postUrl)
        .put("member_id", "m1").put("member_token", "t1").put("survey", "Reef 3"),
      "team_share_status",
    )

    fix(0.0, 0)
    fix(30.0, 2)
    // Both fixes are queued; the second is 30 m on, past the 5 m default that applies before any
    // hints arrive.
    assertEquals(2, page.ask(status).getInt("queued"))
    // Each poll also pumps the looper; the queue empties once the batch is posted.
    until(12_000, "first batch sent") { page.ask(status).getInt("queued") == 0 }
    // The server holds both fixes, in order, with times startMs and startMs + 2000.
    assertEquals(listOf(startMs, startMs + 2000), server.fixes.map { it.getLong("t") })

    // 30 m more is past the default 5 m but short of the server's 100 m: not kept.
    fix(60.0, 4)
    assertEquals(0, page.ask(status).getInt("queued"))

    // After this every post gets 410; the 1000 m fix clears the 100 m hint, so it is queued and
    // its post ends the share.
    server.end()
    fix(1000.0, 6)
    until(12_000, "share ended") { !page.ask(status).getBoolean("active") }
    assertEquals("Sharing ended by the server", page.ask(status).getString("lastError"))
    // The fix refused with 410 is not stored.
    assertEquals(2, server.fixes.size)
    page.close()
    service.destroy()
    server.stop()
  }

  @Test
  fun wrongTokenIsRefusedAndTheShareGoesOn() {
    val server = TeamServer(mapOf("m1" to "t1")).start()
    // A direct post with the wrong token gets 403.
    val reply = HttpTeamTransport.post(server.postUrl, mapOf("member_id" to "m1", "member_token" to "wrong", "fixes" to "[]"))
    assertEquals(403, reply.status)
    val uploader = TeamUploader(HttpTeamTransport)
    uploader.start(TeamShareSession(server.postUrl, "m1", "wrong", "Reef 3"))
    uploader.offer(TeamFix(startMs, -41.0, 174.0))
    assertEquals(TeamUploader.Result.DROPPED, uploader.flush())
    // A refused batch is dropped, but the session stays.
    assertFalse(uploader.session() == null)
    uploader.stop()
    server.stop()
  }

  @Test
  fun anOutOfOrderFixLeavesTheSpoolOnceSentAndAnOldSessionsEndLeavesTheNextShare() {
    val server = TeamServer(mapOf("m1" to "t1")).start()
    val uploader = TeamUploader(HttpTeamTransport)
    uploader.start(TeamShareSession(server.postUrl, "m1", "t1", "Reef 3"))
    uploader.offer(TeamFix(startMs + 10_000, -41.0, 174.0))
    uploader.offer(TeamFix(startMs + 20_000, -41.0, 174.001))
    // This fix is older than both before it.
    uploader.offer(TeamFix(startMs + 5_000, -41.0, 174.002))
    assertEquals(TeamUploader.Result.SENT, uploader.flush())
    // All three are sent despite the order, and the queue is left empty.
    assertEquals(0, uploader.queued())
    uploader.stop()
    server.stop()

    // The page starts another member's share while the last POST of the first is in flight.
    val next = TeamShareSession("https://team.example/fixes", "m2", "t2", "Reef 4")
    lateinit var sharing: TeamUploader
    // During the post, the transport starts the next session and offers it a fix, then answers
    // 410.
    sharing = TeamUploader(object : TeamTransport {
      override fun post(url: String, form: Map<String, String>): TeamReply {
        sharing.start(next)
        sharing.offer(TeamFix(startMs, -41.0, 174.0))
        return TeamReply(410, "{\"error\":\"session_ended\"}")
      }
    })
    sharing.start(TeamShareSession("https://team.example/fixes", "m1", "t1", "Reef 3"))
    sharing.offer(TeamFix(startMs, -41.0, 174.0))
    // ENDED is reported, yet the newer session and its one fix survive.
    assertEquals(TeamUploader.Result.ENDED, sharing.flush())
    assertEquals(next, sharing.session())
    assertEquals(1, sharing.queued())
    sharing.stop()
  }
}
