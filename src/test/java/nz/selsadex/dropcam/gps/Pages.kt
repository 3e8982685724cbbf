package nz.selsadex.dropcam.gps

import android.os.Looper
import java.util.concurrent.TimeUnit
import nz.selsadex.dropcam.gps.stubs.PageClient
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Opens a page on the relay, from [origin]. */
fun page(origin: String? = null): PageClient = PageClient(origin).apply { check(connectBlocking(5, TimeUnit.SECONDS)) }

/** The next frame of [type] (earlier frames of other types are passed over), pumping the main looper meanwhile. */
fun PageClient.next(type: String, timeoutMs: Long = 5000): JSONObject {
  val end = System.currentTimeMillis() + timeoutMs
  while (System.currentTimeMillis() < end) {
    shadowOf(Looper.getMainLooper()).idle()
    val frame = frames.poll(20, TimeUnit.MILLISECONDS) ?: continue
    val json = JSONObject(frame)
    if (json.optString("type") == type) return json
  }
  fail("no $type frame")
  throw AssertionError()
}

/** Sends [message] and waits for the answer of [type]. */
fun PageClient.ask(message: JSONObject, type: String = message.getString("type")): JSONObject {
  send(message.toString())
  return next(type)
}
