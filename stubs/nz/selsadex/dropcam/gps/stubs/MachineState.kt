// Stand-in for the machine behind a LightTouch pendant: the answer lines that a pendant sends for
// one command (an `ack` carrying its command_id, then the `state` the command set); it prints each
// command it is given.
package nz.selsadex.dropcam.gps.stubs

import nz.selsadex.dropcam.gps.LocalProtocol
import org.json.JSONObject

object MachineState {
  private val states = mapOf(
    "machine.arm" to "armed", "machine.start" to "running", "machine.stop" to "stopped",
    "machine.disarm" to "disarmed", "machine.clearFault" to "idle",
  )

  fun answer(deviceId: String, command: JSONObject): List<String> {
    val state = states[command.optString("command")]
    val ack = JSONObject().put("device_id", deviceId).put("command_id", command.optString("command_id"))
      .put("accepted", state != null && command.optString("device_id") == deviceId)
    println("machine $deviceId: ${command.optString("command")} ${command.optString("command_id")} accepted=${ack.getBoolean("accepted")}")
    val lines = mutableListOf(LocalProtocol.envelope("ack", ack))
    if (ack.getBoolean("accepted")) {
      lines += LocalProtocol.envelope("state", JSONObject().put("device_id", deviceId).put("machine", state))
    }
    return lines
  }
}
