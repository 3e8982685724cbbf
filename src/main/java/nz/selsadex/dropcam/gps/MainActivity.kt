/*
 * Records the launch, lays out two WebViews under a row of two equal-width tab buttons, and shows
 * one page at a time. The relay service and its watchdog start only when fine location is granted,
 * either at once in onCreate or later when the permission result arrives. Team-join links are
 * handled both on first launch and on onNewIntent, and each one reloads the survey tab.
 */
package nz.selsadex.dropcam.gps

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat

/**
 * The app's start: records the launch, asks for the permissions the parts check, starts the GPS
 * relay and its watchdog once fine location is granted, and shows the survey web app and the
 * LightTouch control page in two tabs.
 */
class MainActivity : Activity() {
  private lateinit var survey: WebView
  private lateinit var control: WebView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Marked before anything else, so the watchdog scheduled later finds the launch recorded.
    SessionFlag.markLaunched(this)
    survey = page(getString(R.string.webapp_url))
    control = page(getString(R.string.lighttouch_url))
    val tabs = LinearLayout(this).apply {
      addView(tab(R.string.tab_survey, survey), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      addView(tab(R.string.tab_lighttouch_control, control), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }
    val pages = FrameLayout(this).apply {
      addView(survey)
      addView(control)
    }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(tabs)
      addView(pages, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    })
    // The survey tab shows first; a join link in the launch intent then reloads it.
    show(survey)
    openJoinLink(intent)

    // If fine location is already granted the relay starts now; otherwise
    // onRequestPermissionsResult starts it.
    if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) startRelay()
    val missing = wantedPermissions().filterNot(::granted)
    // Only permissions not yet granted are asked for. Request code 1 is not checked in the result
    // callback.
    if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so that later getIntent calls see the new link.
    setIntent(intent)
    openJoinLink(intent)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // The check reads the permission state again instead of grantResults, and it acts only when
    // fine location was part of this request.
    if (Manifest.permission.ACCESS_FINE_LOCATION in permissions && granted(Manifest.permission.ACCESS_FINE_LOCATION)) startRelay()
  }

  private fun startRelay() {
    ContextCompat.startForegroundService(this, Intent(this, GpsWebSocketService::class.java))
    // The watchdog is scheduled alongside each relay start.
    GpsServiceWatchdogWorker.schedule(this)
  }

  private fun wantedPermissions(): List<String> {
    // Bluetooth permissions are added from S and nearby Wi-Fi and notifications from TIRAMISU,
    // since those permissions only exist from those versions.
    val wanted = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      wanted += listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      wanted += listOf(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS)
    }
    return wanted
  }

  private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  /** A team-join link opens the survey tab with the link's team code, or plain when the code is bad. */
  private fun openJoinLink(intent: Intent?) {
    // Only ACTION_VIEW intents that carry data are considered.
    val data = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
    if (!TeamJoinLink.isJoinLink(data.scheme, data.host, data.path)) return
    val code = TeamJoinLink.codeFrom(data.getQueryParameter("team"))
    val url = getString(R.string.webapp_url)
    // An empty code from codeFrom loads the plain survey URL; otherwise the code is appended as
    // the team query parameter.
    survey.loadUrl(if (code.isEmpty()) url else Uri.parse(url).buildUpon().appendQueryParameter("team", code).build().toString())
    show(survey)
  }

  private fun page(url: String) = WebView(this).apply {
    settings.javaScriptEnabled = true
    webViewClient = WebViewClient()
    loadUrl(url)
  }

  private fun tab(label: Int, page: WebView) = Button(this).apply {
    setText(label)
    setOnClickListener { show(page) }
  }

  private fun show(page: WebView) {
    // Both pages stay loaded; only their visibility switches.
    survey.visibility = if (page === survey) View.VISIBLE else View.GONE
    control.visibility = if (page === control) View.VISIBLE else View.GONE
  }
}
