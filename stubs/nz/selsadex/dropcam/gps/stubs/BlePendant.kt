// Stand-in for a LightTouch pendant over BLE: it plays the GATT peripheral through Robolectric's
// Bluetooth shadows. It advertises `LT-<assembly id>` with the local service, is bonded, and on
// connection offers the service with its info, command and messages characteristics (and the
// messages CCCD); command writes are reassembled into lines, and each command line is answered by
// notifications: an `ack` with its command_id, then the `state` that the command set.
package nz.selsadex.dropcam.gps.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import nz.selsadex.dropcam.gps.LineAssembler
import nz.selsadex.dropcam.gps.LocalProtocol
import nz.selsadex.dropcam.gps.chunks
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class BlePendant(
  private val assemblyId: String,
  private val deviceId: String,
  val address: String,
  private val rssi: Int = -55,
) {
  /** Every command line the pendant received, in order. */
  val received = mutableListOf<JSONObject>()
  private var gatt: BluetoothGatt? = null
  private var notifying = false

  /** Makes the pendant seen by a scan and ready to be connected to. */
  fun install(context: Context) {
    val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName(LocalProtocol.NAME_PREFIX + assemblyId)
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(device).setGattConnectionInterceptor(::accept)
    shadowOf(adapter.bluetoothLeScanner).addScanResult(
      ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos()),
    )
  }

  /** Flags, the 128-bit service UUID and the complete local name, as a pendant advertises them. */
  private fun advertisement(): ByteArray {
    val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
      .putLong(LocalProtocol.SERVICE_UUID.leastSignificantBits).putLong(LocalProtocol.SERVICE_UUID.mostSignificantBits).array()
    val name = (LocalProtocol.NAME_PREFIX + assemblyId).toByteArray()
    return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((name.size + 1).toByte(), 0x09) + name
  }

  private fun accept(g: BluetoothGatt) {
    gatt = g
    notifying = false
    val assembler = LineAssembler()
    val service = BluetoothGattService(LocalProtocol.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val info = BluetoothGattCharacteristic(LocalProtocol.INFO_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
    info.setValue(
      JSONObject().put("protocol", LocalProtocol.PROTOCOL).put("assembly_id", assemblyId).put("device_id", deviceId).toString(),
    )
    // The shadow hands each written value to setValue: that is where the pendant receives it.
    val command = object : BluetoothGattCharacteristic(LocalProtocol.COMMAND_UUID, PROPERTY_WRITE, PERMISSION_WRITE) {
      override fun setValue(value: ByteArray?): Boolean {
        value?.let { assembler.push(it).forEach(::onLine) }
        return super.setValue(value)
      }
    }
    val messages = BluetoothGattCharacteristic(LocalProtocol.MESSAGES_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    messages.addDescriptor(object : BluetoothGattDescriptor(LocalProtocol.CCCD_UUID, PERMISSION_WRITE) {
      override fun setValue(value: ByteArray?): Boolean {
        notifying = value.contentEquals(ENABLE_NOTIFICATION_VALUE)
        return super.setValue(value)
      }
    })
    listOf(info, command, messages).forEach { service.addCharacteristic(it) }
    shadowOf(g).addDiscoverableService(service)
    shadowOf(g).allowCharacteristicNotification(messages)
    shadowOf(g).setRssi(rssi)
    shadowOf(g).notifyConnection(address)
  }

  private fun onLine(line: String) {
    val (channel, message) = runCatching { JSONObject(line) }.getOrNull()
      ?.let { it.optString("channel") to it.optJSONObject("message") } ?: return
    if (channel != "command" || message == null) return
    received += message
    MachineState.answer(deviceId, message).forEach(::notifyLine)
  }

  private fun notifyLine(line: String) {
    val g = gatt ?: return
    if (!notifying) return
    val messages = g.getService(LocalProtocol.SERVICE_UUID).getCharacteristic(LocalProtocol.MESSAGES_UUID)
    for (chunk in chunks(line, 20)) shadowOf(g).gattCallback.onCharacteristicChanged(g, messages, chunk)
  }
}
