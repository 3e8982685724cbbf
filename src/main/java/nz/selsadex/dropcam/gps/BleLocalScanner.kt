/*
 * Runs a time-limited BLE scan filtered to LocalProtocol.SERVICE_UUID, keeping one entry per
 * device address and reporting the list through onResults, strongest signal first. start stops any
 * earlier scan and schedules its own stop. Scan callbacks post their updates to the main looper's
 * handler.
 */
package nz.selsadex.dropcam.gps

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

/** Scans for assemblies advertising the local protocol service over BLE. */
class BleLocalScanner(
    private val context: Context,
    private val onResults: (List<Found>, running: Boolean) -> Unit,
) {
    data class Found(val assemblyId: String, val address: String, val rssi: Int, val seenAt: Long)

    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by device address, so a repeated advertisement replaces the earlier entry with a fresh
     * rssi and seenAt.
     */
    private val found = LinkedHashMap<String, Found>()
    private var scanning = false

    @SuppressLint("MissingPermission")
    fun start(seconds: Int): Boolean {
        // Returns false without stopping a running scan when Bluetooth is absent or disabled.
        val scanner = context.getSystemService(BluetoothManager::class.java)
            ?.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return false
        stop()
        found.clear()
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(LocalProtocol.SERVICE_UUID)).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, callback)
        scanning = true
        onResults(emptyList(), true)
        // The duration is clamped, so 90 becomes 60 s and 1 becomes 3 s.
        main.postDelayed({ stop() }, seconds.coerceIn(3, 60) * 1000L)
        return true
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // Clears the pending auto-stop and any queued result posts, even when no scan is running.
        main.removeCallbacksAndMessages(null)
        if (!scanning) return
        scanning = false
        try {
            context.getSystemService(BluetoothManager::class.java)
                ?.adapter?.bluetoothLeScanner?.stopScan(callback)
        } catch (_: Exception) {}
        // This final report with running false still fires if stopScan throws, because that
        // exception is swallowed.
        onResults(found.values.sortedByDescending { it.rssi }, false)
    }

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val name = result.scanRecord?.deviceName ?: result.device.name
            // Advertisements whose name LocalProtocol does not map to an assembly are ignored.
            val id = LocalProtocol.assemblyFromName(name) ?: return
            main.post {
                found[result.device.address] = Found(id, result.device.address, result.rssi, System.currentTimeMillis())
                onResults(found.values.sortedByDescending { it.rssi }, true)
            }
        }
        override fun onScanFailed(errorCode: Int) {
            main.post { scanning = false; onResults(emptyList(), false) }
        }
    }
}
