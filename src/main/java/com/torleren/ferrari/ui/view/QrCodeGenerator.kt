/*
 * Encodes text into a QR bit matrix of the requested size and copies it into an ARGB bitmap, black
 * for set modules.
 */
package com.torleren.ferrari.ui.view

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Draws a text (the eSIM activation code) as a black-on-white QR code bitmap. */
object QrCodeGenerator {
    fun encode(text: String, width: Int, height: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // One setPixel call per pixel, so the cost grows with width times height.
        for (x in 0 until width) {
            for (y in 0 until height) {
                bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }
}
