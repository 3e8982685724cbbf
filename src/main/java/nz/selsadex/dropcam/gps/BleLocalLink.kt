/*
 * Keeps a Bluetooth LE link to one device address open for line-based messages. connect() bonds
 * first if needed, then the GATT callbacks run a fixed chain: connect, request a larger MTU,
 * discover services, read the info characteristic and check its JSON protocol, then enable
 * notifications on the messages characteristic. Each callback posts its work to the main-thread
 * handler, so queue, writing, open, retry and the characteristic fields are changed there.
 * Outgoing lines are split into chunks and written one at a time. Incoming notifications go
 * through the line assembler, and each drop closes the GATT and schedules a reconnect until
 * close() is called.
 */
package nz.selsadex.dropcam.gps

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.UUID

import org.json.JSONObject

class BleLocalLink(
    private val context: Context,
    private val address: String,
    private val listener: LocalLink.Listener,
) : LocalLink {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null when there is no BluetoothManager; connect() then reports bluetooth_unavailable.
     */
    private val adapter: BluetoothAdapter? = context.getSystemService(BluetoothManager::class.java)?.adapter
    private var gatt: BluetoothGatt? = null
    private var command: BluetoothGattCharacteristic? = null
    private var messages: BluetoothGattCharacteristic? = null
    private val assembler = LineAssembler()
    /**
     * Chunks waiting to be written; writing stays true while one write awaits
     * onCharacteristicWrite, so at most one write is in flight.
     */
    private val queue = ArrayDeque<ByteArray>()
    private var writing = false
    /**
     * Starts at 20, which is the default 23-byte MTU minus the 3-byte ATT header, and is raised in
     * onMtuChanged.
     */
    private var payload = 20
    /**
     * open is true only from a successful CCCD write until a drop or close(); closed never resets
     * and stops all reconnects.
     */
    private var open = false
    private var closed = false
    /**
     * Counts consecutive drops; reset to 0 on connect, and it drives both the reconnect delay and
     * the connecting/reconnecting state name.
     */
    private var retry = 0
    private var bondWatcher: BroadcastReceiver? = null

    override val transport = "ble"

    @SuppressLint("MissingPermission")
    override fun connect() {
        // getRemoteDevice throws on a malformed address, which is reported the same way as a
        // missing adapter.
        val device = try {
            adapter?.getRemoteDevice(address)
        } catch (_: IllegalArgumentException) {
            null
        }
        if (adapter == null || device == null) {
            listener.onState("error", "bluetooth_unavailable")
            return
        }
        if (!adapter.isEnabled) {
            listener.onState("error", "bluetooth_off")
            return
        }
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            openGatt(device)
            return
        }
        // Bond first and connect once bonding completes.
        listener.onState("pairing")
        watchBond(device)
        // If a bond is already in progress, only the registered watcher waits for its result;
        // createBond returning false means the bond could not even start.
        if (device.bondState != BluetoothDevice.BOND_BONDING && !device.createBond()) {
            listener.onState("error", "pairing_failed")
        }
    }

    private fun watchBond(device: BluetoothDevice) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val changed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                } ?: return
                // The bond broadcast fires for every device, so others are filtered out, as are
                // results arriving after close().
                if (changed.address != address || closed) return
                // BOND_BONDING is ignored; a missing state extra defaults to BOND_NONE and so
                // counts as refused.
                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                    BluetoothDevice.BOND_BONDED -> {
                        unwatchBond()
                        openGatt(changed)
                    }
                    BluetoothDevice.BOND_NONE -> {
                        unwatchBond()
                        listener.onState("error", "pairing_refused")
                    }
                }
            }
        }
        bondWatcher = receiver
        // Exported so the system's bond-state broadcast can reach the receiver.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /**
     * Unregistering a receiver that is not registered throws, which is swallowed, so this can be
     * called more than once.
     */
    private fun unwatchBond() {
        bondWatcher?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        bondWatcher = null
    }

    @SuppressLint("MissingPermission")
    private fun openGatt(device: BluetoothDevice) {
        // Stops a delayed reconnect or a late bond result from reopening a link after close().
        if (closed) return
        listener.onState(if (retry == 0) "connecting" else "reconnecting")
        // autoConnect false makes a direct connection attempt rather than waiting in the
        // background.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    private val callback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Callbacks arrive on a binder thread; posting keeps all state changes on the main
            // thread.
            main.post {
                when {
                    newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> {
                        // If the MTU request cannot be issued, discovery starts now; otherwise it
                        // starts from onMtuChanged.
                        if (!g.requestMtu(247)) g.discoverServices()
                    }
                    // The status is kept in the reason, e.g. link_lost_8.
                    newState == BluetoothProfile.STATE_DISCONNECTED -> dropped(g, "link_lost_$status")
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            main.post {
                // An MTU of 247 gives a payload of 244, and 23 gives 20; a failed exchange keeps
                // the old payload but discovery still goes ahead.
                if (status == BluetoothGatt.GATT_SUCCESS) payload = (mtu - 3).coerceAtLeast(20)
                g.discoverServices()
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            main.post {
                val service = g.getService(LocalProtocol.SERVICE_UUID)
                val info = service?.getCharacteristic(LocalProtocol.INFO_UUID)
                // These are stored even when the service is incomplete; fail() then disconnects,
                // and dropped() retries.
                command = service?.getCharacteristic(LocalProtocol.COMMAND_UUID)
                messages = service?.getCharacteristic(LocalProtocol.MESSAGES_UUID)
                if (status == BluetoothGatt.GATT_SUCCESS && info != null && command != null && messages != null) {
                    // The read result arrives in onRead.
                    if (!g.readCharacteristic(info)) fail("info_read_failed")
                    return@post
                }
                fail("not_a_lighttouch_controller")
            }
        }

        // Before API 33 the value comes from the characteristic object; the overload below
        // receives it directly. Both lead to onRead.
        @Deprecated("Android 12 and earlier")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            onRead(g, c.uuid, c.value ?: ByteArray(0), status)

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            onRead(g, c.uuid, value, status)

        @SuppressLint("MissingPermission")
        private fun onRead(g: BluetoothGatt, uuid: UUID, value: ByteArray, status: Int) {
            main.post {
                // Reads of any other characteristic are ignored.
                if (uuid != LocalProtocol.INFO_UUID) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(authReason(status, "info_read_failed"))
                    return@post
                }
                val info = try {
                    JSONObject(String(value))
                } catch (_: Exception) {
                    null
                }
                // optString returns an empty string for a missing key, so info without a protocol
                // field is rejected.
                if (info == null || info.optString("protocol") != LocalProtocol.PROTOCOL) {
                    fail("unsupported_protocol")
                    return@post
                }
                listener.onInfo(info)
                val c = messages ?: return@post
                // This only routes notifications locally; the CCCD write below tells the
                // peripheral to send them.
                g.setCharacteristicNotification(c, true)
                val cccd = c.getDescriptor(LocalProtocol.CCCD_UUID)
                if (cccd == null) {
                    fail("notify_unavailable")
                    return@post
                }
                // API 33 returns a status code, while older versions return a boolean for whether
                // the write started.
                val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                        BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        g.writeDescriptor(cccd)
                    }
                }
                // The write's outcome arrives in onDescriptorWrite, which finishes the handshake.
                if (!ok) fail("notify_failed")
            }
        }

        @Suppress("DEPRECATION")
        @Deprecated("Android 12 and earlier")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) =
            onNotify(c.uuid, c.value ?: ByteArray(0))

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
            onNotify(c.uuid, value)

        private fun onNotify(uuid: UUID, value: ByteArray) {
            main.post {
                if (uuid != LocalProtocol.MESSAGES_UUID) return@post
                for (line in assembler.push(value)) listener.onLine(line)
            }
        }

        // The only descriptor written is the CCCD, so a successful write here means the link is
        // ready.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            main.post {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(authReason(status, "notify_failed"))
                    return@post
                }
                open = true
                retry = 0
                listener.onState("connected")
                pollRssi()
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            main.post {
                // Cleared first so that pump() can start the next chunk.
                writing = false
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // A failed chunk drops every queued chunk, including those of later lines, but
                    // the link stays up.
                    queue.clear()
                    listener.onState("error", authReason(status, "write_failed"))
                    return@post
                }
                pump()
            }
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            main.post { if (status == BluetoothGatt.GATT_SUCCESS) listener.onRssi(rssi) }
        }
    }

    /**
     * One Runnable instance, so removeCallbacks(rssiPoll) can cancel the pending poll.
     */
    private val rssiPoll = Runnable { pollRssi() }

    // Authentication or encryption failures mean the link needs pairing.
    private fun authReason(status: Int, otherwise: String): String =
        if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
            status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION
        ) "pairing_required" else otherwise

    /**
     * True means queued, not delivered; chunking runs on the main thread, where payload is
     * updated.
     */
    override fun send(line: String): Boolean {
        if (!open || command == null) return false
        main.post {
            for (chunk in chunks(line, payload)) queue.addLast(chunk)
            pump()
        }
        return true
    }

    @SuppressLint("MissingPermission")
    private fun pump() {
        val g = gatt ?: return
        val c = command ?: return
        // Writes are serialised: the next chunk goes out only after onCharacteristicWrite clears
        // writing.
        if (writing || queue.isEmpty()) return
        val chunk = queue.removeFirst()
        writing = true
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(c, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                c.value = chunk
                g.writeCharacteristic(c)
            }
        }
        // When the write cannot start, no callback will come, so writing is reset here or pump()
        // would stall for good.
        if (!ok) {
            writing = false
            queue.clear()
            listener.onState("error", "write_failed")
        }
    }

    @SuppressLint("MissingPermission")
    private fun pollRssi() {
        // Reschedules itself every 2000 ms and stops once open is false.
        if (!open) return
        gatt?.readRemoteRssi()
        main.postDelayed(rssiPoll, 2000)
    }

    @SuppressLint("MissingPermission")
    private fun fail(reason: String) {
        Log.w(TAG, "BLE link to $address: $reason")
        listener.onState("error", reason)
        // The disconnect reports STATE_DISCONNECTED, so dropped() also runs after every fail() and
        // schedules a reconnect.
        gatt?.disconnect()
        // The close() lands in dropped() through the callback.
    }

    private fun dropped(g: BluetoothGatt, reason: String) {
        open = false
        writing = false
        queue.clear()
        // Clears any partial line so bytes from the old connection do not join the next one.
        assembler.reset()
        main.removeCallbacks(rssiPoll)
        try {
            g.close()
        } catch (_: Exception) {
        }
        // Identity check, so a late drop of an older GATT does not clear a newer one.
        if (gatt === g) gatt = null
        if (closed) return
        retry += 1
        listener.onState("reconnecting", reason)
        // Linear backoff: retry 1 waits 2000 ms, retry 3 waits 6000 ms, and from retry 8 the wait
        // is capped at 15000 ms.
        val delay = (2000L * retry).coerceAtMost(15000)
        // The device is looked up again when the timer fires; openGatt() skips the attempt if
        // close() came first.
        main.postDelayed({ adapter?.getRemoteDevice(address)?.let { openGatt(it) } }, delay)
    }

    @SuppressLint("MissingPermission")
    override fun close() {
        closed = true
        open = false
        // Removes pending reconnects, RSSI polls and callback work that was posted but has not yet
        // run.
        main.removeCallbacksAndMessages(null)
        unwatchBond()
        gatt?.let {
            try {
                it.disconnect()
                it.close()
            } catch (_: Exception) {
            }
        }
        gatt = null
        listener.onState("disconnected")
    }

    companion object {
        private const val TAG = "BleLocalLink"
    }
}
