// Stand-in for a LightTouch pendant over its own Wi-Fi: a WebSocket server on 127.0.0.1 speaking
// mdds-local/0.1. On open it sends an `info` line; each command line it receives is answered in
// one frame by an `ack` with its command_id and the `state` the command set. Its address goes to
// WifiLocalLink through the system property dropcam.pendant.url.
package nz.selsadex.dropcam.gps.stubs

import java.net.InetSocketAddress
import java.util.concurrent.ScheduledExecutorService
import nz.selsadex.dropcam.gps.LocalProtocol
import nz.selsadex.dropcam.gps.keepWriting
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class WifiPendant(private val assemblyId: String, private val deviceId: String, port: Int = 0) :
  WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
  /** Every command line the pendant received, in order. */
  val received = java.util.concurrent.LinkedBlockingQueue<JSONObject>()

  val url: String get() = "ws://127.0.0.1:$port/mdds"

  private var writeKeeper: ScheduledExecutorService? = null

  /** Starts the server and points WifiLocalLink at it. */
  fun startAndPoint(): WifiPendant {
    isReuseAddr = true
    start()
    while (port <= 0) Thread.sleep(10)
    System.setProperty("dropcam.pendant.url", url)
    return this
  }

  override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
    val info = JSONObject().put("protocol", LocalProtocol.PROTOCOL).put("assembly_id", assemblyId).put("device_id", deviceId)
    conn.send(LocalProtocol.envelope("info", info))
  }

  override fun onMessage(conn: WebSocket, message: String) {
    for (line in message.split('\n').filter { it.isNotBlank() }) {
      val envelope = runCatching { JSONObject(line) }.getOrNull() ?: continue
      val command = envelope.optJSONObject("message")?.takeIf { envelope.optString("channel") == "command" } ?: continue
      received += command
      conn.send(MachineState.answer(deviceId, command).joinToString("\n"))
    }
  }

  override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}

  override fun onError(conn: WebSocket?, ex: Exception) {
    println("pendant stand-in: ${ex.message}")
  }

  override fun onStart() {
    writeKeeper = keepWriting()
  }

  override fun stop(timeout: Int) {
    writeKeeper?.shutdownNow()
    super.stop(timeout)
  }
}
