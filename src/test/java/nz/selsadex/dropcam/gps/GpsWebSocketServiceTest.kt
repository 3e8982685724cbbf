/*
 * Exercises the relay through a page socket. It covers a simulated fix reaching the page and the
 * track replay, sharing the session files, team sharing refused for a disallowed post URL, local_
 * messages refused for an untrusted origin, bad input answers, and end_survey clearing the session
 * flag and stopping the service. Each test creates the service with fine location granted and
 * destroys it afterwards.
 */
package nz.selsadex.dropcam.gps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class GpsWebSocketServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var service: ServiceController<GpsWebSocketService>

  @Before
  fun startService() {
    // Granted before create, since onCreate requests location updates only when this is held.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    service = Robolectric.buildService(GpsWebSocketService::class.java).create()
  }

  @After
  fun stopService() {
    service.destroy()
  }

  @Test
  fun locationReachesThePageAndIsReplayedFromTheTrack() {
    val page = page()
    val now = System.currentTimeMillis()
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
      Location(LocationManager.GPS_PROVIDER).apply {
        latitude = -41.2865
        longitude = 174.7762
        accuracy = 4f
        altitude = 12.0
        time = now
      },
    )
    shadowOf(Looper.getMainLooper()).idle()
    // The frame is the track line plus type. A location with no speed still shows spd 0, and acc
    // and alt appear as whole numbers.
    assertEquals("""{"t":$now,"lat":-41.2865,"lon":174.7762,"acc":4,"alt":12,"spd":0,"type":"gps"}""", page.frames.take())
    // The sensor frame comes right after the gps frame, in the order onLocationChanged broadcasts
    // them.
    assertEquals("device_sensors", JSONObject(page.frames.take()).getString("type"))

    var points = page.ask(JSONObject().put("type", "replay").put("since", 0).put("max", 10)).getJSONArray("points")
    // Asks up to 50 more times, 100 ms apart, until replay returns a point. The retries leave out
    // max, so the default 5000 applies.
    for (i in 1..50) {
      if (points.length() > 0) break
      Thread.sleep(100)
      points = page.ask(JSONObject().put("type", "replay").put("since", 0)).getJSONArray("points")
    }
    assertEquals(1, points.length())
    assertEquals(now, points.getJSONObject(0).getLong("t"))

    assertTrue(page.ask(JSONObject().put("type", "share_track")).getBoolean("result"))
    val chooser = shadowOf(app).nextStartedActivity
    val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
      .getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // The two shared files are in order: the .ndjson first, then the .gpx.
    assertEquals(listOf("ndjson", "gpx"), shared.map { it.toString().substringAfterLast('.') })
    assertEquals("nz.selsadex.dropcam.gps.fileprovider", shared[0].authority)
    page.close()
  }

  @Test
  fun teamShareStartsOnlyForAnAllowedPostUrl() {
    val page = page()
    val start = JSONObject().put("type", "team_share_start").put("member_id", "m1").put("member_token", "secret").put("survey", "Reef 3")
    // A copy is used, so start itself still has no post_url for the later allowed request.
    val refused = page.ask(JSONObject(start.toString()).put("post_url", "https://evil.example/fixes"), "error")
    assertEquals("post_url_not_allowed", refused.getString("reason"))
    assertFalse(page.ask(JSONObject().put("type", "team_share_status")).getBoolean("active"))

    // Waits for a team_share_status reply, since team_share_start answers with the status JSON.
    page.ask(start.put("post_url", "https://team.example/fixes"), "team_share_status")
    val status = page.ask(JSONObject().put("type", "team_share_status"))
    assertTrue(status.getBoolean("active"))
    assertEquals("Reef 3", status.getString("survey"))
    assertEquals("m1", status.getString("memberId"))
    // The member token must not appear in the status.
    assertFalse(status.toString().contains("secret"))
    assertFalse(page.ask(JSONObject().put("type", "team_share_stop"), "team_share_status").getBoolean("active"))
    page.close()
  }

  @Test
  fun localMessagesAreAnsweredOnlyForTheTrustedOrigin() {
    val stranger = page("https://evil.example")
    // Refused before dispatch because the host is not trusted.
    val refused = stranger.ask(JSONObject().put("type", "local_status"), "error")
    assertEquals("untrusted_origin", refused.getString("reason"))

    val control = page("https://control.example")
    // A trusted page gets an answer; with no link the state is idle.
    assertEquals("idle", control.ask(JSONObject().put("type", "local_status")).getJSONObject("result").getString("state"))
    assertEquals("unknown_type", control.ask(JSONObject().put("type", "nonsense"), "error").getString("reason"))
    control.send("not json")
    // Plain text is refused as not_json.
    assertEquals("not_json", control.next("error").getString("reason"))
    stranger.close()
    control.close()
  }

  @Test
  fun endSurveyClearsTheSurveyWindowAndStopsTheService() {
    SessionFlag.markLaunched(app)
    val page = page()
    assertTrue(page.ask(JSONObject().put("type", "end_survey")).getBoolean("result"))
    // Runs the stopSelf that handle posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(SessionFlag.isWithinSurveyWindow(app))
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    page.close()
  }
}
