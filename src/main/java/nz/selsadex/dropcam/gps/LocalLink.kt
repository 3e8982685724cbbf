package nz.selsadex.dropcam.gps

import org.json.JSONObject

/**
 * Minimal transport-agnostic link to the device.
 */
interface LocalLink {
  /** Transport label of this link. */
  val transport: String

  fun connect()

  fun close()

  /** Sends [line]; returns whether the send succeeded. */
  fun send(line: String): Boolean

  interface Listener {
    fun onRssi(rssi: Int) {}

    fun onLine(line: String)

    fun onState(state: String, reason: String? = null)

    fun onInfo(info: JSONObject)
  }
}
