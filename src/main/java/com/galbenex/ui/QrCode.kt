package com.galbenex.ui

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Renders text as a black-on-white QR bitmap, or null when the text is blank
 * or encoding fails.
 */
fun qrBitmap(text: String, size: Int = 512): Bitmap? {
    if (text.isBlank()) return null
    val matrix = runCatching {
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 0))
    }.getOrNull() ?: return null
    val w = matrix.width
    val h = matrix.height
    val pixels = IntArray(w * h) { i ->
        if (matrix[i % w, i / w]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
}

/**
 * A pairing URL is only produced when the CMS address is an http(s) URL;
 * otherwise null is returned.
 */
fun pairingUrl(cmsAddress: String, code: String): String? {
    val base = cmsAddress.trim().trimEnd('/')
    if (!base.startsWith("https://") && !base.startsWith("http://")) return null
    val digits = code.filter { it.isDigit() }
    return if (digits.isEmpty()) "$base/devices" else "$base/devices?code=$digits"
}
