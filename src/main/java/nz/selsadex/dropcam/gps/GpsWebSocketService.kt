/*
 * Runs the GPS relay as a location-type foreground service and serves pages on a local WebSocket
 * server. Each GPS fix goes from onLocationChanged through the filter and then to the track file,
 * the team uploader and every open page, followed by a sensor frame. Each page message reaches
 * handle, which answers it on the same socket. Local-link events go only to sockets marked trusted
 * when they opened. The lateinit parts are built in onCreate before the server starts and are shut
 * down in onDestroy, where the server is stopped last.
 */
package nz.selsadex.dropcam.gps

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The GPS relay: a foreground service that filters each GPS fix, logs it, offers it to the team
 * share and sends it to the pages over a WebSocket server on 127.0.0.1:[PORT], and that carries
 * out the pages' requests (track, team sharing, the local link to the pendant, end of survey).
 */
class GpsWebSocketService : Service(), LocationListener {
  companion object {
    private const val TAG = "GpsWebSocketService"
    const val PORT = 8765
    const val ACTION_NATIVE_STOP = "nz.selsadex.dropcam.gps.NATIVE_STOP"
    private const val CHANNEL_ID = "gps_relay"
    private const val NOTIFICATION_ID = 1
    /**
     * Used when a replay request gives no max; since defaults to 0 through optLong.
     */
    private const val DEFAULT_REPLAY_MAX = 5000
  }

  /**
   * Posts work to the main thread from the socket threads that call handle.
   */
  private val main = Handler(Looper.getMainLooper())
  private val filter = GpsFixFilter()
  private val team = TeamUploader(HttpTeamTransport)
  /**
   * Set in onCreate, before the server starts, so handle never sees them unset.
   */
  private lateinit var track: TrackPersistor
  private lateinit var sensors: DeviceSensorMonitor
  private lateinit var local: LocalLinkManager
  private lateinit var server: WebSocketServer

  private val notifications get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
  private val locations get() = getSystemService(LOCATION_SERVICE) as LocationManager

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    notifications.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
    )
    // Before Q, startForeground takes no service type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    } else {
      startForeground(NOTIFICATION_ID, notification())
    }
    // Both run once, before any fix is appended.
    track = TrackPersistor(this).apply {
      rebuildOrphanedGpx()
      pruneOldFiles()
    }
    sensors = DeviceSensorMonitor(this).apply { start() }
    // The second callback re-posts the notification so that the Stop action follows the link's
    // connection state.
    local = LocalLinkManager(this, ::sendToTrusted) {
      notifications.notify(NOTIFICATION_ID, notification())
    }
    // Without fine location no updates are requested, but the page server still starts.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // Asks for fixes at least 1000 ms apart with no distance limit, delivered on the main
      // looper, so onLocationChanged runs on the main thread.
      locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
    }
    server = PageServer().apply {
      // Lets a new instance bind the port again at once after an earlier one closed.
      isReuseAddr = true
      start()
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Reached from the notification's Stop action, whose PendingIntent targets this service with
    // this action.
    if (intent?.action == ACTION_NATIVE_STOP) local.nativeStop()
    // Asks the system to recreate the service if it kills it.
    return START_STICKY
  }

  override fun onDestroy() {
    // Location updates stop first, so no fix is broadcast on a server that is stopping.
    locations.removeUpdates(this)
    sensors.stop()
    team.stop()
    local.shutdown()
    track.shutdown()
    // Goes through PageServer.stop, which shuts down the write keeper before the socket server,
    // waiting up to 1000 ms.
    server.stop(1000)
    super.onDestroy()
  }

  /** The ongoing notification; while a machine is connected it carries a Stop action. */
  private fun notification(): Notification {
    val builder = Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(getString(R.string.app_name))
      .setOngoing(true)
    // notification() is first called from onCreate before local is assigned, so the check stops an
    // UninitializedPropertyAccessException there.
    if (::local.isInitialized && local.connected) {
      // FLAG_IMMUTABLE with FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and
      // updates its extras on each rebuild.
      val stop = PendingIntent.getService(
        this, 0, Intent(this, GpsWebSocketService::class.java).setAction(ACTION_NATIVE_STOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      builder.setContentText("${local.assemblyId} connected")
        .addAction(Notification.Action.Builder(Icon.createWithResource(this, R.mipmap.ic_launcher), "Stop machine", stop).build())
    }
    return builder.build()
  }

  override fun onLocationChanged(location: Location) {
    // Speed, speed accuracy and bearing stay null when the Location lacks them. When the filter
    // returns null the fix is dropped, so no track, team or page output happens.
    val fix = filter.process(
      GpsFixSample(
        location.latitude, location.longitude, location.accuracy, location.time,
        speedMps = if (location.hasSpeed()) location.speed else null,
        speedAccuracyMps = if (location.hasSpeedAccuracy()) location.speedAccuracyMetersPerSecond else null,
        bearingDeg = if (location.hasBearing()) location.bearing else null,
      ),
    ) ?: return
    val alt = if (location.hasAltitude()) location.altitude else null
    // The satellite count is read only when the extra exists; otherwise it stays null.
    val sats = location.extras?.takeIf { it.containsKey("satellites") }?.getInt("satellites")
    val point = TrackPoint(fix.timestampMs, fix.latitude, fix.longitude, fix.accuracyM, alt, fix.speedMps, fix.bearingDeg, sats)
    track.append(point)
    team.offer(TeamFix(fix.timestampMs, fix.latitude, fix.longitude, fix.accuracyM, fix.speedMps, fix.bearingDeg, alt))
    // The track line gains "type":"gps", for example {"t":…,"lat":-41.2865,…,"type":"gps"}, and
    // each page gets it before the sensor frame.
    server.broadcast(JSONObject(point.toJsonLine()).put("type", "gps").toString())
    server.broadcast(sensors.latestJson(location).toString())
  }

  /** LocalLinkManager's events go only to the pages of a trusted LightTouch origin. */
  private fun sendToTrusted(event: JSONObject) {
    val text = event.toString()
    // The attachment set in onOpen is the trust verdict; a missing attachment is not equal to
    // true, so that socket is skipped.
    server.connections.filter { it.getAttachment<Boolean>() == true && it.isOpen }.forEach { it.send(text) }
  }

  private fun refusal(request: String, reason: String): JSONObject =
    JSONObject().put("type", "error").put("request", request).put("reason", reason)

  private fun result(type: String, value: Any): JSONObject = JSONObject().put("type", type).put("result", value)

  /** Carries out one page message and gives the answer to send back. */
  private fun handle(msg: JSONObject, trusted: Boolean): JSONObject {
    val type = msg.optString("type")
    // Every type starting with local_ is refused here for untrusted sockets before dispatch, so a
    // new local_ case needs no check of its own.
    if (type.startsWith("local_") && !trusted) return refusal(type, "untrusted_origin")
    return when (type) {
      "replay" -> JSONObject().put("type", "replay").put(
        "points",
        JSONArray(track.pointsSince(msg.optLong("since"), msg.optInt("max", DEFAULT_REPLAY_MAX)).map { JSONObject(it.toJsonLine()) }),
      )
      "clear_track" -> result(type, true).also { track.clearAll() }
      "share_track" -> result(type, shareTrack())
      "team_share_start" -> {
        val url = msg.optString("post_url")
        // A refused URL returns before team.start, so the session never begins.
        if (!TeamUploader.isAllowedPostUrl(url)) return refusal(type, "post_url_not_allowed")
        team.start(TeamShareSession(url, msg.optString("member_id"), msg.optString("member_token"), msg.optString("survey")))
        team.statusJson()
      }
      "team_share_stop" -> {
        team.stop()
        team.statusJson()
      }
      "team_share_status" -> team.statusJson()
      "end_survey" -> {
        SessionFlag.clear(this)
        // stopSelf is posted to the main thread instead of being called on the socket thread; the
        // result is still returned at once.
        main.post { stopSelf() }
        result(type, true)
      }
      "local_capabilities" -> result(type, local.capabilities())
      "local_scan" -> result(type, local.scan(msg.optInt("seconds", 10)))
      "local_stop_scan" -> result(type, true).also { local.stopScan() }
      "local_connect" -> result(type, local.connect(msg))
      "local_send" -> result(type, local.send(msg.optString("command")))
      "local_disconnect" -> result(type, true).also { local.disconnect() }
      "local_status" -> result(type, local.statusJson())
      else -> refusal(type, "unknown_type")
    }
  }

  /** Flushes the track, then offers this session's files to a share sheet. */
  private fun shareTrack(): Boolean {
    track.flush()
    // Only session files that exist are shared. The authority must match the declared
    // FileProvider, for example nz.selsadex.dropcam.gps.fileprovider.
    val uris = track.sessionFiles().toList().filter { it.exists() }
      .map { FileProvider.getUriForFile(this, "$packageName.fileprovider", it) }
    // With no files, no share sheet opens and the page gets false.
    if (uris.isEmpty()) return false
    val send = Intent(Intent.ACTION_SEND_MULTIPLE)
      .setType("application/octet-stream")
      .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
    startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    return true
  }

  private inner class PageServer : WebSocketServer(InetSocketAddress("127.0.0.1", PORT)) {
    private var writeKeeper: ScheduledExecutorService? = null

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
      // An Origin that fails to parse gives a null host, which is then passed to
      // isTrustedLightTouchHost.
      val host = runCatching { URI(handshake.getFieldValue("Origin")).host }.getOrNull()
      conn.setAttachment(isTrustedLightTouchHost(host))
    }

    override fun onMessage(conn: WebSocket, message: String) {
      val msg = runCatching { JSONObject(message) }.getOrNull()
      // Bad JSON gets a not_json refusal with an empty request field. The trust check reads the
      // Boolean attached in onOpen.
      val reply = if (msg == null) refusal("", "not_json") else handle(msg, conn.getAttachment<Boolean>() == true)
      // The socket may have closed while handle ran, so the reply is sent only when it is still
      // open.
      if (conn.isOpen) conn.send(reply.toString())
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) {
      Log.w(TAG, "page socket: ${ex.message}")
    }

    override fun onStart() {
      Log.i(TAG, "pages connect to ws://127.0.0.1:$PORT")
      // The keeper starts only once the server is listening. It is kept so that stop can shut it
      // down.
      writeKeeper = keepWriting()
    }

    override fun stop(timeout: Int) {
      writeKeeper?.shutdownNow()
      super.stop(timeout)
    }
  }
}

/**
 * Java-WebSocket's selector thread may drop a connection's write interest just after another
 * thread queued a frame on it, which leaves that frame unsent; this raises it again every 200 ms.
 */
fun WebSocketServer.keepWriting(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor().apply {
  // Runs first after 200 ms and then 200 ms after each run ends. It touches only connections that
  // still have buffered data.
  scheduleWithFixedDelay({ connections.filter { it.hasBufferedData() }.forEach(::onWriteDemand) }, 200, 200, TimeUnit.MILLISECONDS)
}
