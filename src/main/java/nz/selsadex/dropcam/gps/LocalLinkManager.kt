/*
 * Manages one local connection from the phone to a machine over BLE or Wi-Fi: it checks requests
 * and runtime permissions, then turns scanner and link callbacks into JSON events passed to emit.
 * Public calls may come from any thread, and runOnMain blocks the caller until scanner and link
 * changes have run on the main looper. Each link gets its own Listener, which stays silent until
 * connect installs that link. The listener fills the shared fields assemblyId, deviceId, info and
 * rssi. send and nativeStop only go ahead once the state is "connected" and an info report for the
 * requested machine has supplied a deviceId.
 */
package nz.selsadex.dropcam.gps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the local link to a machine: BLE scanning, one BLE or Wi-Fi link at
 * a time, and reporting `link`, `scan`, `info`, `message`, `rssi` and
 * `native_stop` events through [emit].
 *
 * Link setup and teardown run on the main thread.
 */
class LocalLinkManager(
    private val context: Context,
    private val emit: (JSONObject) -> Unit,
    private val onLinkChanged: () -> Unit,
) {
    /**
     * Lets runOnMain post blocks to the main looper when it is called from another thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written only inside runOnMain blocks, by connect and closeLink.
     */
    private var link: LocalLink? = null

    /**
     * Set by connect before the link starts, so Listener.onInfo can compare against it. closeLink
     * does not clear it, so statusJson still reports the last requested id after a disconnect.
     */
    @Volatile
    var assemblyId: String? = null
        private set

    /**
     * Holds the last value passed to setState. error() emits an error event without changing it.
     */
    @Volatile
    var state: String = "idle"
        private set

    /**
     * Comes from the device_id in an accepted info report. It is cleared on disconnected,
     * reconnecting or error, and by closeLink.
     */
    @Volatile
    var deviceId: String? = null
        private set

    /**
     * Holds the last accepted info report and signal strength. closeLink resets both.
     */
    private var info: JSONObject? = null
    private var rssi: Int? = null

    /** The current link's transport, or null when there is no link. */
    val transport: String?
        get() = link?.transport

    /**
     * The link may report "connected" before its info arrives. In that window this is still false,
     * so send answers not_connected.
     */
    val connected: Boolean
        get() = state == "connected" && deviceId != null

    /** What this phone can do. */
    fun capabilities(): JSONObject = JSONObject()
        .put("protocol", LocalProtocol.PROTOCOL)
        .put("ble", context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        .put(
            "wifi",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI),
        )
        .put("nearbyAccessGranted", nearbyGranted())

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    private fun bleGranted(): Boolean {
        // On Android 12 and later, both scan and connect permissions are required. Earlier
        // versions only need fine location.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            granted(Manifest.permission.BLUETOOTH_SCAN) &&
                granted(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            granted(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun wifiGranted(): Boolean {
        // On Android 13 and later this needs NEARBY_WIFI_DEVICES. Earlier versions fall back to
        // fine location.
        val nearbyWifi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.NEARBY_WIFI_DEVICES
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        return granted(nearbyWifi)
    }

    /** Whether both the BLE and the Wi-Fi nearby permissions are granted. */
    fun nearbyGranted(): Boolean = bleGranted() && wifiGranted()

    /** Start a BLE scan; results arrive as `scan` events. */
    fun scan(seconds: Int): Boolean {
        if (!bleGranted()) {
            error("nearby_access_needed")
            return false
        }
        // started is written inside the main-thread block. runOnMain waits for that block, so the
        // value is final before the check below reads it.
        var started = false
        runOnMain { started = scanner.start(seconds) }
        if (!started) error("bluetooth_off")
        return started
    }

    fun stopScan() = runOnMain { scanner.stop() }

    /**
     * Open a link to the requested machine over the requested transport,
     * replacing any current link.
     */
    fun connect(request: JSONObject): Boolean {
        // optString returns "" for a missing key, so a missing transport ends in bad_transport and
        // a missing id fails isAssemblyId.
        val transport = request.optString("transport")
        val requestedId = request.optString("assemblyId")
        if (!LocalProtocol.isAssemblyId(requestedId)) {
            error("bad_assembly_id")
            return false
        }

        // The listener is built first so the new link can hold it, but it forwards nothing until
        // the main-thread block sets it active.
        val listener = Listener(transport)
        val newLink: LocalLink = when (transport) {
            "ble" -> {
                if (!bleGranted()) {
                    error("nearby_access_needed")
                    return false
                }
                val address = request.optString("address")
                // Accepts six upper-case hex pairs joined by colons, such as "AA:BB:CC:00:11:22".
                // The lower-case "aa:bb:cc:00:11:22" gets bad_address.
                if (!address.matches(Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$"))) {
                    error("bad_address")
                    return false
                }
                BleLocalLink(context, address, listener)
            }

            "wifi" -> {
                if (!wifiGranted()) {
                    error("nearby_access_needed")
                    return false
                }
                val passphrase = request.optString("passphrase")
                // The range is inclusive, so a 7-character passphrase is refused and a
                // 63-character one is accepted.
                if (passphrase.length !in 8..63) {
                    error("bad_passphrase")
                    return false
                }
                WifiLocalLink(context, requestedId, passphrase, listener)
            }

            else -> {
                error("bad_transport")
                return false
            }
        }

        // The old link is closed while link is null, so its listener reads that as a local close.
        // The new listener is then activated before connect() so the link's first callbacks are
        // forwarded.
        runOnMain {
            scanner.stop()
            closeLink()
            link = newLink
            assemblyId = requestedId
            listener.active = true
            newLink.connect()
        }
        // True only means the attempt started. The outcome arrives later as link events.
        return true
    }

    fun disconnect() {
        runOnMain {
            closeLink()
            setState("idle", null, null)
        }
    }

    /** Closes the current link and forgets what it reported. */
    private fun closeLink() {
        // link is cleared before close(), so a listener callback raised by the close sees link ==
        // null and goes quiet.
        val l = link ?: return
        link = null
        l.close()
        deviceId = null
        info = null
        rssi = null
    }

    /** Send one command — checked by LocalProtocol, then handed to the link. */
    fun send(json: String): JSONObject {
        if (!connected) {
            return JSONObject().put("accepted", false).put("reason", "not_connected")
        }
        // The command is checked against the current deviceId, and a refusal passes its reason
        // straight through.
        return when (val checked = LocalProtocol.checkCommand(json, deviceId)) {
            is LocalProtocol.Checked.Refused ->
                JSONObject().put("accepted", false).put("reason", checked.reason)

            is LocalProtocol.Checked.Ok -> {
                // Comparing with true turns a link that is already gone into false, which is
                // reported as link_not_open.
                val sent = link?.send(checked.line) == true
                JSONObject()
                    .put("accepted", sent)
                    .put("command_id", checked.commandId)
                    .apply { if (!sent) put("reason", "link_not_open") }
            }
        }
    }

    /**
     * Sends a freshly built stop command to the connected device and
     * reports it as a `native_stop` event.
     */
    fun nativeStop(): Boolean {
        val id = deviceId ?: return false
        if (!connected) return false
        // The command id in the event is read back from the message.command_id field of the built
        // line.
        val line = LocalProtocol.stopCommand(id, assemblyId)
        val sent = link?.send(line) == true
        emit(
            JSONObject()
                .put("type", "native_stop")
                .put("sent", sent)
                .put(
                    "command_id",
                    JSONObject(line).getJSONObject("message").getString("command_id"),
                ),
        )
        // The native_stop event is emitted whether or not the send worked.
        return sent
    }

    /**
     * Absent values become JSONObject.NULL, so every key is present in the result.
     */
    fun statusJson(): JSONObject = JSONObject()
        .put("state", state)
        .put("transport", link?.transport ?: JSONObject.NULL)
        .put("assemblyId", assemblyId ?: JSONObject.NULL)
        .put("deviceId", deviceId ?: JSONObject.NULL)
        .put("rssi", rssi ?: JSONObject.NULL)
        .put("info", info ?: JSONObject.NULL)

    /** Stops any scan and closes the link. */
    fun shutdown() {
        runOnMain {
            scanner.stop()
            closeLink()
        }
    }

    /** Forwards one link's events; silent until connect marks it active. */
    private inner class Listener(private val transportName: String) : LocalLink.Listener {
        /**
         * Set on the main thread by connect and read from link callbacks, hence the volatile.
         */
        @Volatile
        var active = false

        override fun onState(state: String, reason: String?) {
            if (!active) return
            if (state == "disconnected" && link == null) {
                // Our own closeLink, not a peer drop: this listener has
                // nothing left to say.
                active = false
                return
            }
            // Clearing deviceId makes connected false, so commands are refused until a fresh info
            // report arrives.
            if (state == "disconnected" || state == "reconnecting" || state == "error") {
                deviceId = null
            }
            // transportName is fixed when the listener is created, so events keep naming this
            // link's transport.
            setState(state, reason, transportName)
        }

        override fun onInfo(info: JSONObject) {
            if (!active) return
            // Drop the link if the machine is not the one that was requested.
            val proven = info.optString("assembly_id")
            // If "X" was requested and the info reports "Y", the reason is "wrong_machine:Y". A
            // missing assembly_id gives "wrong_machine:".
            if (proven != assemblyId) {
                setState("error", reason = "wrong_machine:$proven", transportName)
                // This callback may arrive off the main thread, so the close is routed through
                // runOnMain like every other link change.
                runOnMain { closeLink() }
                return
            }
            this@LocalLinkManager.info = info
            // A blank device_id is stored as null, which keeps connected false.
            deviceId = info.optString("device_id").ifBlank { null }
            emit(JSONObject().put("type", "info").put("info", info))
            onLinkChanged()
        }

        override fun onLine(line: String) {
            if (!active) return
            // Lines that parseDeviceLine cannot read are dropped silently.
            val (channel, message) = LocalProtocol.parseDeviceLine(line) ?: return
            // Only ever the current device's traffic reaches the page.
            val from = message.optString("device_id")
            // Before any info has arrived, deviceId is null and every parsed line passes through.
            if (deviceId != null && from != deviceId) return
            emit(JSONObject().put("type", "message").put("channel", channel).put("message", message))
        }

        override fun onRssi(rssi: Int) {
            if (!active) return
            this@LocalLinkManager.rssi = rssi
            emit(JSONObject().put("type", "rssi").put("rssi", rssi))
        }
    }

    /**
     * Each scan report is re-emitted as a scan event, with one object per device holding
     * assemblyId, address and rssi.
     */
    private val scanner = BleLocalScanner(context) { devices, scanning ->
        emit(
            JSONObject()
                .put("type", "scan")
                .put("scanning", scanning)
                .put(
                    "devices",
                    JSONArray().apply {
                        for (d in devices) {
                            put(
                                JSONObject()
                                    .put("assemblyId", d.assemblyId)
                                    .put("address", d.address)
                                    .put("rssi", d.rssi),
                            )
                        }
                    },
                ),
        )
    }

    /**
     * Stores the state, emits a link event stamped with the current assemblyId, then notifies
     * onLinkChanged.
     */
    private fun setState(state: String, reason: String?, transport: String?) {
        this.state = state
        emit(
            JSONObject()
                .put("type", "link")
                .put("state", state)
                .put("transport", transport ?: JSONObject.NULL)
                .put("assemblyId", assemblyId ?: JSONObject.NULL)
                .put("reason", reason ?: JSONObject.NULL),
        )
        onLinkChanged()
    }

    /**
     * Reports a refused request without touching state or calling onLinkChanged.
     */
    private fun error(reason: String) {
        emit(
            JSONObject()
                .put("type", "link")
                .put("state", "error")
                .put("reason", reason)
                .put("transport", link?.transport ?: JSONObject.NULL)
                .put("assemblyId", assemblyId ?: JSONObject.NULL),
        )
    }

    private fun runOnMain(block: () -> Unit) {
        // A block called on the main thread runs at once. From any other thread it is posted and
        // the caller waits on the latch.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else {
            val latch = CountDownLatch(1)
            main.post {
                try {
                    block()
                } finally {
                    // Counting down in finally releases the waiting caller even if the block
                    // throws.
                    latch.countDown()
                }
            }
            latch.await()
        }
    }
}
