// Stand-in for the team server: an HTTPS form endpoint for team.example on this machine. The JVM
// reaches it through settings only: stubs/hosts as jdk.net.hosts.file and target/team.p12 (made
// by the build) as the trust store. It checks member_id and member_token, keeps the fixes, answers
// 2xx with cadence hints, 403 to a wrong token and 410 once its session is ended.
package nz.selsadex.dropcam.gps.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class TeamServer(private val members: Map<String, String>, port: Int = 0) {
  /** Every fix received, in arrival order. */
  val fixes = CopyOnWriteArrayList<JSONObject>()

  /** Cadence hints put in each 2xx reply. */
  @Volatile var hints = JSONObject()

  @Volatile private var ended = false

  private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    httpsConfigurator = HttpsConfigurator(sslContext())
    createContext("/fixes", ::handle)
  }

  val postUrl: String get() = "https://team.example:${server.address.port}/fixes"

  fun start(): TeamServer = apply { server.start() }

  fun stop() = server.stop(0)

  /** Ends the session: every later post gets 410. */
  fun end() {
    ended = true
  }

  private fun handle(exchange: HttpExchange) {
    val form = String(exchange.requestBody.readBytes()).split('&').filter { '=' in it }.associate {
      val (k, v) = it.split('=', limit = 2)
      URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
    val (status, body) = when {
      exchange.requestMethod != "POST" -> 405 to ""
      ended -> 410 to """{"error":"session_ended"}"""
      members[form["member_id"]] == null || members[form["member_id"]] != form["member_token"] -> 403 to """{"error":"bad_token"}"""
      else -> {
        val batch = JSONArray(form["fixes"] ?: "[]")
        for (i in 0 until batch.length()) fixes += batch.getJSONObject(i)
        200 to JSONObject(hints.toString()).put("ok", true).put("received", batch.length()).toString()
      }
    }
    val bytes = body.toByteArray()
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    exchange.close()
  }

  /** The server's key and certificate for team.example, from the keystore the build makes. */
  private fun sslContext(): SSLContext {
    val password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()
    val store = KeyStore.getInstance("PKCS12").apply {
      File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
    }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
    return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
  }
}
