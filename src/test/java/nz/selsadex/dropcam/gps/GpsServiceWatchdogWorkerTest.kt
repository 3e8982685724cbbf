/*
 * Drives the watchdog worker step by step through the survey window. Without fine location it
 * starts nothing. With the permission and a recorded launch it starts the relay. Once the session
 * flag is cleared it starts nothing and its unique work ends up cancelled.
 */
package nz.selsadex.dropcam.gps

import android.Manifest
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsServiceWatchdogWorkerTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Every run must end in success, whatever it decides to do.
   */
  private fun runWatchdog() =
    assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder.from(app, GpsServiceWatchdogWorker::class.java).build().startWork().get())

  @Test
  fun watchdogRestartsTheRelayInsideTheSurveyWindowOnlyAndCancelsItselfOutside() {
    SessionFlag.markLaunched(app)
    // Enqueues the unique work so that the later cancellation can be checked.
    GpsServiceWatchdogWorker.schedule(app)

    runWatchdog()
    // Inside the window but without the permission, no service start is recorded.
    assertNull("no restart without the location permission", shadowOf(app).nextStartedService)

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    runWatchdog()
    assertEquals(GpsWebSocketService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    // Clearing the flag puts the worker outside the window.
    SessionFlag.clear(app)
    runWatchdog()
    assertNull(shadowOf(app).nextStartedService)
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("gps-service-watchdog").get()
    // The unique work named gps-service-watchdog holds one entry, now cancelled.
    assertEquals(WorkInfo.State.CANCELLED, work.single().state)
  }
}
