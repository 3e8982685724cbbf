// Stand-in for a page (the survey web app or the LightTouch control page): a command-line
// WebSocket client of the GPS relay that sends each typed line as one message, with the Origin
// given by -Dpage.origin, and prints every frame it receives.
package nz.selsadex.dropcam.gps.stubs

import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import nz.selsadex.dropcam.gps.GpsWebSocketService
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

class PageClient(origin: String?, port: Int = GpsWebSocketService.PORT, private val printing: Boolean = false) :
  WebSocketClient(URI("ws://127.0.0.1:$port"), origin?.let { mapOf("Origin" to it) } ?: emptyMap()) {
  /** Every frame received, oldest first. */
  val frames = LinkedBlockingQueue<String>()

  override fun onOpen(handshake: ServerHandshake) {
    if (printing) println("connected to $uri")
  }

  override fun onMessage(message: String) {
    if (printing) println(message)
    frames.add(message)
  }

  override fun onClose(code: Int, reason: String?, remote: Boolean) {
    if (printing) println("closed: $code $reason")
  }

  override fun onError(ex: Exception) {
    if (printing) println("error: ${ex.message}")
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val page = PageClient(System.getProperty("page.origin"), Integer.getInteger("page.port", GpsWebSocketService.PORT), true)
      if (!page.connectBlocking()) return
      generateSequence(::readLine).filter { it.isNotBlank() }.forEach { page.send(it.trim()) }
      page.closeBlocking()
    }
  }
}
