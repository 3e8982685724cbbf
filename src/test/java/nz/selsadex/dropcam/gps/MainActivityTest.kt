/*
 * Launches MainActivity under Robolectric and reads which URL the survey WebView last loaded,
 * found through the view tree that onCreate builds. One test checks that a plain launch with fine
 * location records the launch, starts the relay and enqueues the watchdog. The other checks that a
 * join link adds its normalised team code, and that a link whose code is rejected loads the plain
 * survey.
 */
package nz.selsadex.dropcam.gps

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun surveyUrl(intent: Intent): String? {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    // The content root is the vertical layout; its second child is the pages frame and that
    // frame's first child is the survey WebView, matching the order in onCreate.
    val root = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as LinearLayout
    val survey = (root.getChildAt(1) as FrameLayout).getChildAt(0) as WebView
    return shadowOf(survey).lastLoadedUrl
  }

  @Test
  fun launchRecordsTheLaunchStartsTheRelayAndSchedulesTheWatchdog() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    assertEquals("https://survey.example/", surveyUrl(Intent(app, MainActivity::class.java)))
    assertTrue(SessionFlag.isWithinSurveyWindow(app))
    assertEquals(GpsWebSocketService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("gps-service-watchdog").get()
    // Scheduling leaves the unique watchdog work enqueued.
    assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
  }

  @Test
  fun joinLinkOpensTheSurveyWithItsTeamCode() {
    val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://teams.example/join.html?team=ab-12%20cd"))
    // The code ab-12 cd becomes AB12CD in the survey URL.
    assertEquals("https://survey.example/?team=AB12CD", surveyUrl(link))
    val bad = Intent(Intent.ACTION_VIEW, Uri.parse("https://teams.example/join.html?team=ab-12"))
    // The code ab-12 yields no code, so the plain survey URL loads.
    assertEquals("https://survey.example/", surveyUrl(bad))
  }
}
