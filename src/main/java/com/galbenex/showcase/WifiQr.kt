/*
 * Builds a WIFI: QR payload string, or null for a blank SSID.
 */
package com.galbenex.showcase

import com.galbenex.model.WifiConfig

object WifiQr {
    fun payload(w: WifiConfig): String? {
        if (w.ssid.isBlank()) return null
        // An empty or null password forces nopass; security values other than WEP become WPA.
        val open = w.security == "nopass" || w.password.isNullOrEmpty()
        val type = if (open) "nopass" else if (w.security == "WEP") "WEP" else "WPA"
        return buildString {
            append("WIFI:T:").append(type).append(";S:").append(escape(w.ssid)).append(';')
            if (!open) append("P:").append(escape(w.password!!)).append(';')
            if (w.hidden) append("H:true;")
            append(';')
        }
    }

    /**
     * Backslash-escapes \ ; , : and ", so a;b becomes a\;b.
     */
    private fun escape(s: String) = s.replace(Regex("([\\\\;,:\"])"), "\\\\$1")
}
