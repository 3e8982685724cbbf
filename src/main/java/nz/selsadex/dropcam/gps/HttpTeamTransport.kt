/*
 * Posts a form as a UTF-8 URL-encoded body over a blocking HttpURLConnection and returns the
 * status code with the reply text.
 */
package nz.selsadex.dropcam.gps

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Production transport: blocking form POST via `HttpURLConnection` (plain JDK, no deps). */
object HttpTeamTransport : TeamTransport {
  @Throws(IOException::class)
  override fun post(url: String, form: Map<String, String>): TeamReply {
    // Keys and values are encoded separately, so '&' or '=' inside them cannot break the pairs.
    val body = form.entries.joinToString("&") { (k, v) ->
      "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
    }.toByteArray(Charsets.UTF_8)
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.connectTimeout = 8000
    conn.readTimeout = 12000
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    conn.setFixedLengthStreamingMode(body.size)
    conn.outputStream.use { it.write(body) }
    val code = conn.responseCode
    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
    // A null error stream gives empty text rather than failing.
    val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
    return TeamReply(code, text)
  }
}
