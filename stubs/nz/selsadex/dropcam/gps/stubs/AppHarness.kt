// Stand-in for the Android host, the phone's screen and its user: runs the app under Robolectric as
// a user does, for -Dharness.seconds seconds (0: until stopped). It starts the stand-ins, launches
// MainActivity through the launcher intent, grants the permissions the activity asks for (a user
// tapping Allow), creates the service the activity started and hands it each intent sent to it,
// plays the phone's answer (onAvailable) to each network the app requests, and pumps the main
// looper. It prints what the screen shows when that changes (the tab and the URL its page last
// loaded, the relay's notification, each activity the app starts) and carries out the user's acts,
// the lines appended to target/acts: `open URL` (a tapped link) and `tap LABEL` (a tab button or a
// notification action). The phone has BLE and Wi-Fi.
package nz.selsadex.dropcam.gps.stubs

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import java.io.File
import java.time.Duration
import nz.selsadex.dropcam.gps.GpsWebSocketService
import nz.selsadex.dropcam.gps.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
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
    val sensors = SensorReplay(app, File("stubs/sensors.csv"))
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
    sensors.start()
    val acts = File("target/acts").apply { writeText("") }
    println("acts: append lines to ${acts.path}: open URL, tap LABEL")

    val seconds = Integer.getInteger("harness.seconds", 0)
    val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000L else Long.MAX_VALUE
    var done = 0
    var startId = 1
    val screen = HashMap<String, String>()
    while (System.currentTimeMillis() < end && !shadowOf(service.get()).isStoppedBySelf) {
      playRequestedNetworks(app)
      acts.readText().split('\n').dropLast(1).drop(done).forEach { if (it.isNotBlank()) act(it, activity, app); done++ }
      generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == GpsWebSocketService::class.java.name }
        .forEach { service.withIntent(it).startCommand(0, ++startId) }
      show(screen, activity.get(), app)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      Thread.sleep(50)
    }
    service.destroy()
    activity.pause().stop().destroy()
    wifi.stop()
    team.stop()
  }

  /** Carries out one act of the user. */
  private fun act(line: String, activity: ActivityController<MainActivity>, app: Application) {
    val (verb, what) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    println("act: ${line.trim()}")
    when (verb) {
      "open" -> {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(what)).setPackage(app.packageName)
        if (app.packageManager.resolveActivity(link, 0) != null) activity.newIntent(link) else println("the app does not open $what")
      }
      "tap" -> {
        val button = views(activity.get().window.decorView).filterIsInstance<Button>().firstOrNull { it.text == what }
        val action = notifications(app).flatMap { it.actions.orEmpty().asList() }.firstOrNull { it.title == what }
        when {
          button != null -> button.performClick()
          action != null -> action.actionIntent.send()
          else -> println("nothing labelled \"$what\" on the screen or in the notification")
        }
      }
      else -> println("unknown act (open URL, tap LABEL)")
    }
  }

  /** Prints each part of the screen that changed since [shown]: the tab, the notification, started activities. */
  private fun show(shown: MutableMap<String, String>, activity: MainActivity, app: Application) {
    val views = views(activity.window.decorView)
    val pages = views.filterIsInstance<WebView>()
    val page = pages.indexOfFirst { it.visibility == View.VISIBLE }
    val tab = views.filterIsInstance<Button>().getOrNull(page)?.text
    val now = mapOf(
      "tab" to "tab \"$tab\" shows ${pages.getOrNull(page)?.let { shadowOf(it).lastLoadedUrl }}",
      "notification" to notifications(app).joinToString { n ->
        val actions = n.actions.orEmpty().map { "[${it.title}]" }
        "notification: " + (listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT)) + actions).joinToString(" ")
      },
    )
    now.forEach { (part, text) -> if (shown.put(part, text) != text) println(text) }
    generateSequence { shadowOf(app).nextStartedActivity }.forEach { started ->
      val sent = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
      val files = sent?.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
      println(if (sent != null) "share sheet (${sent.action}) offers $files" else "activity started: $started")
    }
  }

  private fun notifications(app: Application) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  private fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup && view !is WebView) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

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
