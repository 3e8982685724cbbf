package nz.selsadex.dropcam.gps

import android.os.Looper
import java.util.concurrent.TimeUnit
import nz.selsadex.dropcam.gps.stubs.PageClient
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Opens a page on the relay, from [origin], once the relay's server (which binds in the background) listens. */
fun page(origin: String? = null): PageClient {
  repeat(50) {
    PageClient(origin).let { if (it.connectBlocking(5, TimeUnit.SECONDS)) return it }
    Thread.sleep(100)
  }
  fail("the relay does not listen")
  throw AssertionError()
}

/** The oldest frame of [type] that [matches], pumping the main looper meanwhile; other frames stay queued. */
fun PageClient.next(type: String, timeoutMs: Long = 8000, matches: (JSONObject) -> Boolean = { true }): JSONObject {
  var found: JSONObject? = null
  until(timeoutMs, "no $type frame") {
    val frame = frames.firstOrNull { JSONObject(it).let { json -> json.optString("type") == type && matches(json) } }
    frame?.let { frames.remove(it); found = JSONObject(it) }
    found != null
  }
  return found!!
}

/** Waits until [done], pumping the main looper meanwhile. */
fun until(timeoutMs: Long = 8000, what: String = "condition", done: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (!done()) {
    if (System.currentTimeMillis() > end) fail("timed out: $what")
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(20)
  }
}

/** Sends [message] and waits for the answer of [type]. */
fun PageClient.ask(message: JSONObject, type: String = message.getString("type")): JSONObject {
  send(message.toString())
  return next(type)
}
