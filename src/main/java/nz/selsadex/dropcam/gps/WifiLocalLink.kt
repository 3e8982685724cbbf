/*
 * Connects to the device's access point and exchanges text lines with it, sending state changes,
 * info payloads and raw lines to the listener. Network callbacks and socket callbacks all post to
 * the main looper, so network, socket, retry and closed are only read and changed on that thread.
 * connect starts the sequence. close stops it and cancels any pending retry.
 */
package nz.selsadex.dropcam.gps

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.URI
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * LocalLink over the device's own Wi-Fi access point. The network is
 * requested with the device SSID as a specifier, and the WebSocket is then
 * opened bound to that network's socket factory.
 *
 * Reconnect: when the socket drops while the network is still held, back
 * off and rebuild the socket, unless the network came back with a new one meanwhile.
 */
@SuppressLint("MissingPermission")
class WifiLocalLink(
    private val context: Context,
    private val assemblyId: String,
    private val passphrase: String,
    private val listener: LocalLink.Listener,
) : LocalLink {

    override val transport = "wifi"

    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * All callbacks are posted here so the mutable fields below are never touched from two threads
     * at once.
     */
    private val main = Handler(Looper.getMainLooper())

    private var network: Network? = null
    private var socket: WebSocketClient? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set only by close; once set, it stops new sockets and most state reports.
     */
    private var closed = false
    /**
     * Counts socket drops since the last successful open and sets the back-off delay.
     */
    private var retry = 0

    override fun connect() {
        // WifiNetworkSpecifier needs API 29. On older versions, only an error is reported and no
        // network is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            listener.onState("error", "wifi_needs_android_10")
            return
        }
        listener.onState("connecting")
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(LocalProtocol.ssidFor(assemblyId))
            .setWpa2Passphrase(passphrase)
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) {
                main.post {
                    network = n
                    openSocket()
                }
            }
            override fun onLost(n: Network) {
                main.post {
                    // A loss report for a network other than the current one is ignored.
                    if (network == n) {
                        network = null
                        // Because network is already null here, onClose returns early and does not
                        // retry. A later onAvailable opens a fresh socket.
                        socket?.let { runCatching { it.close() } }
                        if (!closed) listener.onState("reconnecting", "wifi_lost")
                    }
                }
            }
            override fun onUnavailable() {
                main.post {
                    // Only reported; no further request is made from here.
                    if (!closed) listener.onState("error", "wifi_not_found_or_refused")
                }
            }
        }
        networkCallback = callback
        // requestNetwork returns Unit, so the elvis branch runs only when the ConnectivityManager
        // is null.
        connectivity?.requestNetwork(request, callback)
            ?: listener.onState("error", "wifi_unavailable")
    }

    private fun openSocket() {
        // The closed check covers an onAvailable post that runs after close.
        val n = network ?: return
        if (closed) return
        // A system property, if set, overrides the default URL.
        val uri = URI(System.getProperty("dropcam.pendant.url") ?: LocalProtocol.WIFI_URL)
        val client = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake) {
                main.post {
                    retry = 0
                    listener.onState("connected")
                }
            }
            override fun onMessage(message: String) {
                main.post {
                    // One message can carry several newline-separated lines; blank ones are
                    // dropped.
                    message.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
                        .forEach { line ->
                            if (line.toByteArray(Charsets.UTF_8).size > LocalProtocol.MAX_LINE_BYTES) return@forEach
                            val parsed = LocalProtocol.parseDeviceLine(line)
                            // Only lines that parse as info go to onInfo. Every other line, parsed
                            // or not, is passed raw to onLine.
                            if (parsed != null && parsed.first == "info") {
                                listener.onInfo(parsed.second)
                            } else {
                                listener.onLine(line)
                            }
                        }
                }
            }
            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                main.post {
                    // A socket that another has replaced (the network came back) is not retried.
                    if (closed || network == null || this@WifiLocalLink.socket !== this) return@post
                    // The delay is 2000 ms times retry, capped at 15000 ms. Retry 1 waits 2 s,
                    // retry 3 waits 6 s, and retry 8 or more waits 15 s.
                    retry += 1
                    listener.onState("reconnecting", "socket_closed_$code")
                    // The identity is checked again when the delay ends, so a socket replaced
                    // during the wait is not reopened.
                    main.postDelayed({ if (this@WifiLocalLink.socket === this) openSocket() }, (2000L * retry).coerceAtMost(15000L))
                }
            }
            override fun onError(ex: Exception?) {
                Log.w(TAG, "controller socket: ${ex?.message}")
            }
        }
        // Bind the socket to the device network.
        client.setSocketFactory(n.socketFactory)
        // The socket is stored before connecting so that onClose's identity check recognises this
        // client.
        socket = client
        client.connect()
    }

    override fun send(line: String): Boolean {
        val s = socket ?: return false
        // Returns false when there is no socket, the socket is not open, or send throws.
        if (!s.isOpen) return false
        return try { s.send(line); true } catch (_: Exception) { false }
    }

    override fun close() {
        closed = true
        // Drops pending posts, including scheduled reconnects.
        main.removeCallbacksAndMessages(null)
        runCatching { socket?.close() }
        socket = null
        // Unregistering the callback releases the network request.
        networkCallback?.let { runCatching { connectivity?.unregisterNetworkCallback(it) } }
        networkCallback = null
        network = null
        // Reported even if connect was never called.
        listener.onState("disconnected")
    }

    companion object {
        private const val TAG = "WifiLocalLink"
    }
}
