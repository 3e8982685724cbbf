package nz.selsadex.dropcam.gps

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * Local-link protocol, the phone's side. A pendant advertises BLE `LT-<assembly_id>` / Wi-Fi SSID
 * `LT-<assembly_id>`, serves the `mdds-local/0.1` envelope protocol and is commanded over the same
 * GATT service. Pure functions; no Android types.
 */
object LocalProtocol {
    const val PROTOCOL = "mdds-local/0.1"
    /**
     * The pendant's Wi-Fi address is fixed, so the socket URL is built from it at compile time.
     */
    const val WIFI_HOST = "192.168.4.1"
    const val WIFI_URL = "ws://$WIFI_HOST:8080/mdds"
    val SERVICE_UUID: UUID = UUID.fromString("58e80001-a2fd-45f5-b6b8-7245848e059d")
    val INFO_UUID: UUID = UUID.fromString("58e80002-a2fd-45f5-b6b8-7245848e059d")
    val COMMAND_UUID: UUID = UUID.fromString("58e80003-a2fd-45f5-b6b8-7245848e059d")
    val MESSAGES_UUID: UUID = UUID.fromString("58e80004-a2fd-45f5-b6b8-7245848e059d")
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    const val NAME_PREFIX = "LT-"
    val ALLOWED_COMMANDS = setOf("machine.arm", "machine.start", "machine.stop", "machine.disarm", "machine.clearFault")
    private val NEEDS_OPERATOR = setOf("machine.arm", "machine.start", "machine.disarm", "machine.clearFault")
    val DEVICE_CHANNELS = setOf("state", "ack", "telemetry", "event", "presence", "inventory", "info")

    /** Inclusive upper bound on the UTF-8 size of one line, a command or a device line. */
    const val MAX_LINE_BYTES = 8192

    const val STOP_TTL_SECONDS = 30L

    /**
     * Kinds 24, 230 and 400 only, then 4 to 8 uppercase letters or digits; lowercase never
     * matches.
     */
    private val ASSEMBLY_RE = Regex("""^LT(24|230|400)-[0-9A-Z]{4,8}$""")
    /**
     * Between 4 and 10 uppercase hex pairs joined by hyphens, for example `0A-1B-2C-3D`.
     */
    private val SERIAL_RE = Regex("""^[0-9A-F]{2}(-[0-9A-F]{2}){3,9}$""")
    private val UUID_RE =
        Regex("""^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$""")

    /**
     * Ok carries the wrapped line ready to send; Refused carries a short reason code.
     */
    sealed class Checked {
        data class Ok(val line: String, val commandId: String, val command: String) : Checked()
        data class Refused(val reason: String) : Checked()
    }

    /** True when `value` is a well-formed assembly identity `LT<kind>-<ident>`. */
    fun isAssemblyId(value: String?): Boolean = value != null && ASSEMBLY_RE.matches(value)

    /**
     * Extracts the assembly identity from a device name / SSID: `LT-LT24-0D05` → `LT24-0D05`.
     * null when the name is not an assembly.
     */
    fun assemblyFromName(name: String?): String? {
        if (name == null || !name.startsWith(NAME_PREFIX)) return null
        val id = name.removePrefix(NAME_PREFIX)
        return if (isAssemblyId(id)) id else null
    }

    fun ssidFor(assemblyId: String): String = NAME_PREFIX + assemblyId

    /**
     * Checks a command line: size, schema, allowlist, `command_id`, `device_id` equal to this
     * link's serial, a positive TTL between `issued_at` and `expires_at` that has not yet run out,
     * and operator context on the interlocked commands. Ends in a wrapped envelope or a refusal
     * reason.
     */
    fun checkCommand(json: String, deviceId: String?, nowMs: Long = System.currentTimeMillis()): Checked {
        // Kotlin encodes as UTF-8 here, so multi-byte characters reach the limit in fewer than
        // 8192 characters. The size check runs before any parsing.
        if (json.toByteArray().size > MAX_LINE_BYTES) return Checked.Refused("too_large")
        val o = try {
            JSONObject(json)
        } catch (_: Exception) {
            return Checked.Refused("not_json")
        }
        // optString gives "" for a missing key, so an absent field is refused the same way as a
        // wrong one.
        if (o.optString("schema_version") != "0.1") return Checked.Refused("schema_version")
        val command = o.optString("command")
        if (command !in ALLOWED_COMMANDS) return Checked.Refused("command_not_allowed")
        val commandId = o.optString("command_id")
        if (!UUID_RE.matches(commandId)) return Checked.Refused("command_id")
        val target = o.optString("device_id")
        if (!SERIAL_RE.matches(target)) return Checked.Refused("device_id")
        // The format check runs first, so a malformed device_id is reported as such even with no
        // link.
        if (deviceId == null) return Checked.Refused("not_connected")
        // Exact match, so the serial must be uppercase on both sides.
        if (target != deviceId) return Checked.Refused("wrong_device")
        val issuedAt = parseTime(o.optString("issued_at")) ?: return Checked.Refused("issued_at")
        val expiresAt = parseTime(o.optString("expires_at")) ?: return Checked.Refused("expires_at")
        // Zero or negative TTLs are refused, and expiry equal to now counts as expired.
        if (expiresAt <= issuedAt || expiresAt <= nowMs) return Checked.Refused("command_expired")
        // machine.stop is allowed but not interlocked, so it passes without operator context.
        if (command in NEEDS_OPERATOR) {
            val context = o.optJSONObject("context")
            if (context == null ||
                context.optString("operator_id").isBlank() ||
                context.optString("session_id").isBlank()) {
                return Checked.Refused("operator_context_required")
            }
        }
        // The envelope is re-serialized from the parsed object, not copied from the input text.
        return Checked.Ok(envelope("command", o), commandId, command)
    }

    /**
     * A fully formed machine.stop for the given device, carrying the assembly identity when known.
     * machine.stop needs no operator context.
     */
    fun stopCommand(
        deviceId: String,
        assemblyId: String?,
        nowMs: Long = System.currentTimeMillis(),
        commandId: String = UUID.randomUUID().toString(),
    ): String {
        // iso drops milliseconds. At now = …:00.750 this writes issued …:00Z and expires …:30Z, so
        // about 29.25 s remain. The result passes checkCommand only when deviceId matches
        // SERIAL_RE.
        val o = JSONObject()
            .put("schema_version", "0.1")
            .put("device_id", deviceId)
            .put("command_id", commandId)
            .put("command", "machine.stop")
            .put("issued_at", iso(nowMs))
            .put("expires_at", iso(nowMs + STOP_TTL_SECONDS * 1000L))
            .put("parameters", JSONObject())
        if (assemblyId != null) o.put("context", JSONObject().put("logical_assembly_id", assemblyId))
        return envelope("command", o)
    }

    fun envelope(channel: String, message: JSONObject): String =
        JSONObject().put("channel", channel).put("message", message).toString()

    /**
     * Decodes one message line from the device: the channel must be one the pendant sends and the
     * message must be a JSON object. null otherwise.
     */
    fun parseDeviceLine(line: String): Pair<String, JSONObject>? {
        return try {
            val v = JSONObject(line)
            val channel = v.optString("channel")
            val message = v.optJSONObject("message")
            // A missing channel reads as "" and fails the set check. A non-object message also
            // gives null.
            if (channel in DEVICE_CHANNELS && message != null) channel to message else null
        } catch (_: Exception) {
            null
        }
    }

    /** Parses a contract timestamp; tolerant of fractional seconds, null on anything unparseable. */
    fun parseTime(value: String?): Long? = try {
        if (value.isNullOrBlank()) null else Instant.parse(value).toEpochMilli()
    } catch (_: Exception) {
        null
    }

    fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString().let {
        // Whole seconds.
        if (it.contains('.')) it.substringBefore('.') + "Z" else it
    }
}
