// Stand-in for the Android host: runs the app under Robolectric as a user does, for
// -Dharness.seconds seconds (0: until stopped). It starts the stand-ins, launches MainActivity
// through the launcher intent, grants the permissions the activity asks for (a user tapping
// Allow), creates and starts the service the activity started, plays the phone's answer
// (onAvailable) to each network the app requests, and pumps the main looper. The phone has BLE and
// Wi-Fi.
package nz.selsadex.dropcam.gps.stubs

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import java.io.File
import java.time.Duration
import nz.selsadex.dropcam.gps.GpsWebSocketService
import nz.selsadex.dropcam.gps.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class AppHarness {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    val team = TeamServer(mapOf("diver-1" to "token-1")).start()
    val wifi = WifiPendant("LT24-0D05", "0A-1B-2C-3D").startAndPoint()
    val ble = BlePendant("LT230-7F3A", "1C-2D-3E-4F", "AA:BB:CC:DD:EE:01")
    ble.install(app)
    println("team server stand-in: post_url ${team.postUrl} (member diver-1, token token-1)")
    println("Wi-Fi pendant stand-in: LT24-0D05 (device 0A-1B-2C-3D) at ${wifi.url}")
    println("BLE pendant stand-in: LT230-7F3A (device 1C-2D-3E-4F) at ${ble.address}")

    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
    val asked = shadowOf(activity.get()).lastRequestedPermission
    if (asked != null) {
      shadowOf(app).grantPermissions(*asked.requestedPermissions)
      activity.get().onRequestPermissionsResult(
        asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
      )
    }
    val started = generateSequence { shadowOf(app).nextStartedService }
      .firstOrNull { it.component?.className == GpsWebSocketService::class.java.name } ?: error("the activity started no relay")
    val service = Robolectric.buildService(GpsWebSocketService::class.java, started).create().startCommand(0, 1)
    println("pages connect to ws://127.0.0.1:${GpsWebSocketService.PORT}")
    GpsReplay(app, File("stubs/track.csv")).start()

    val seconds = Integer.getInteger("harness.seconds", 0)
    val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000L else Long.MAX_VALUE
    while (System.currentTimeMillis() < end && !shadowOf(service.get()).isStoppedBySelf) {
      playRequestedNetworks(app)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      Thread.sleep(50)
    }
    service.destroy()
    activity.pause().stop().destroy()
    wifi.stop()
    team.stop()
  }

  companion object {
    private val played = HashSet<ConnectivityManager.NetworkCallback>()

    /** The phone's answer to each network the app requested: it is available. */
    fun playRequestedNetworks(context: Context) {
      val connectivity = context.getSystemService(ConnectivityManager::class.java)
      for (callback in shadowOf(connectivity).networkCallbacks.toList()) {
        if (played.add(callback)) callback.onAvailable(ShadowNetwork.newInstance(played.size))
      }
    }
  }
}
