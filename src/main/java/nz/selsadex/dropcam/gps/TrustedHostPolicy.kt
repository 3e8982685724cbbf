/*
 * Accepts only control.example itself or its subdomains; the leading dot in the suffix rejects
 * names such as xcontrol.example.
 */
package nz.selsadex.dropcam.gps

fun isTrustedLightTouchHost(host: String?): Boolean {
    if (host == null) return false
    return host == "control.example" || host.endsWith(".control.example")
}
