/*
 * Drives the local link through a trusted page: it connects a BLE pendant and a Wi-Fi pendant,
 * sends a stop command, and follows the ack and state events. It checks that the notification's
 * Stop action, delivered through onStartCommand, sends a native stop that the page sees. It also
 * checks that a pendant reporting another assembly is dropped, and that a network lost and
 * regained during the backoff leads to one reopen only. Each test grants location, Bluetooth and
 * nearby Wi-Fi first, then creates the service.
 */
package nz.selsadex.dropcam.gps

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import java.time.Duration
import java.util.UUID
import nz.selsadex.dropcam.gps.stubs.BlePendant
import nz.selsadex.dropcam.gps.stubs.WifiPendant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class LocalLinkTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var service: ServiceController<GpsWebSocketService>

  @Before
  fun startService() {
    shadowOf(app).grantPermissions(
      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES,
    )
    service = Robolectric.buildService(GpsWebSocketService::class.java).create()
  }

  @After
  fun stopService() {
    service.destroy()
  }

  /**
   * Builds a machine.stop command with a fresh command_id, expiring 30 s after it is issued.
   */
  private fun stop(deviceId: String): JSONObject {
    val now = System.currentTimeMillis()
    return JSONObject().put("schema_version", "0.1").put("device_id", deviceId).put("command_id", UUID.randomUUID().toString())
      .put("command", "machine.stop").put("issued_at", LocalProtocol.iso(now)).put("expires_at", LocalProtocol.iso(now + 30_000))
  }

  /**
   * For Wi-Fi the address is null, and org.json's put with null leaves the key out.
   */
  private fun connect(transport: String, assemblyId: String, address: String? = null) = JSONObject()
    .put("type", "local_connect").put("transport", transport).put("assemblyId", assemblyId)
    .put("address", address).put("passphrase", "pendant-pass")

  @Test
  fun blePendantIsFoundConnectedCommandedAndStoppedFromTheNotification() {
    val pendant = BlePendant("LT24-0D05", "0A-1B-2C-3D", "AA:BB:CC:DD:EE:01").apply { install(app) }
    val page = page("https://control.example")
    // Scans for 3 seconds. Devices arrive later as scan events, which the next call waits for
    // until one lists a device.
    assertTrue(page.ask(JSONObject().put("type", "local_scan").put("seconds", 3)).getBoolean("result"))
    val found = page.next("scan") { it.getJSONArray("devices").length() > 0 }.getJSONArray("devices").getJSONObject(0)
    assertEquals("LT24-0D05", found.getString("assemblyId"))

    assertTrue(page.ask(connect("ble", "LT24-0D05", found.getString("address"))).getBoolean("result"))
    assertEquals("0A-1B-2C-3D", page.next("info").getJSONObject("info").getString("device_id"))
    // Waits until a link event reports connected before sending.
    page.next("link") { it.getString("state") == "connected" }

    val command = stop("0A-1B-2C-3D")
    val sent = page.ask(JSONObject().put("type", "local_send").put("command", command.toString())).getJSONObject("result")
    assertTrue(sent.getBoolean("accepted"))
    val ack = page.next("message") { it.getString("channel") == "ack" }.getJSONObject("message")
    assertEquals(command.getString("command_id"), ack.getString("command_id"))
    // The pendant got exactly one command, and its command_id matches the acknowledged one.
    assertEquals(command.getString("command_id"), pendant.received.single().getString("command_id"))

    // The relay's notification carries the Stop action while the machine is connected.
    val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Notification 1 is the relay's own notification. While connected it carries exactly one
    // action, the Stop action.
    val action = shadowOf(notifications).getNotification(1).actions.single()
    // Delivers the action's saved intent to onStartCommand, which routes ACTION_NATIVE_STOP to
    // nativeStop.
    service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
    val nativeStop = page.next("native_stop")
    assertTrue(nativeStop.getBoolean("sent"))
    // Waits for the pendant's message that answers the native stop's command_id.
    page.next("message") { it.getJSONObject("message").optString("command_id") == nativeStop.getString("command_id") }
    assertEquals("machine.stop", pendant.received.last().getString("command"))
    page.close()
  }

  @Test
  fun pendantClaimingAnotherAssemblyIsDropped() {
    BlePendant("LT230-7F3A", "1C-2D-3E-4F", "AA:BB:CC:DD:EE:02").install(app)
    val page = page("https://control.example")
    // The connect request names LT24-0D05, but the pendant at that address reports LT230-7F3A.
    assertTrue(page.ask(connect("ble", "LT24-0D05", "AA:BB:CC:DD:EE:02")).getBoolean("result"))
    assertEquals("wrong_machine:LT230-7F3A", page.next("link") { it.getString("state") == "error" }.getString("reason"))
    val status = page.ask(JSONObject().put("type", "local_status")).getJSONObject("result")
    // After the drop, the status has no transport.
    assertEquals(JSONObject.NULL, status.get("transport"))
    page.close()
  }

  @Test
  fun wifiPendantIsConnectedCommandedAndReopenedOnceWhenTheNetworkReturnsDuringTheBackoff() {
    val pendant = WifiPendant("LT24-0D05", "0A-1B-2C-3D").startAndPoint()
    val page = page("https://control.example")
    assertTrue(page.ask(connect("wifi", "LT24-0D05")).getBoolean("result"))
    // Exactly one network callback is registered; onAvailable with network 1 opens the Wi-Fi link.
    val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
    callback.onAvailable(ShadowNetwork.newInstance(1))
    assertEquals("0A-1B-2C-3D", page.next("info").getJSONObject("info").getString("device_id"))

    val command = stop("0A-1B-2C-3D")
    assertTrue(page.ask(JSONObject().put("type", "local_send").put("command", command.toString())).getJSONObject("result").getBoolean("accepted"))
    val ack = page.next("message") { it.getString("channel") == "ack" }.getJSONObject("message")
    assertEquals(command.getString("command_id"), ack.getString("command_id"))
    assertEquals("stopped", page.next("message") { it.getString("channel") == "state" }.getJSONObject("message").getString("machine"))

    // Closing from the pendant's side sends the link into reconnecting.
    pendant.connections.single().close()
    page.next("link") { it.getString("state") == "reconnecting" }
    // The network drops and comes back before the 2 s backoff is over.
    callback.onLost(ShadowNetwork.newInstance(1))
    callback.onAvailable(ShadowNetwork.newInstance(2))
    // The returning network reopens the link, which sends info again.
    page.next("info")
    // Moves past the 2 s backoff and lets the socket threads run for real time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    Thread.sleep(1000)
    shadowOf(Looper.getMainLooper()).idle()
    // The pendant ends with one connection, so the pending backoff retry opened no second one.
    assertEquals(1, pendant.connections.size)
    page.close()
    pendant.stop()
  }
}
