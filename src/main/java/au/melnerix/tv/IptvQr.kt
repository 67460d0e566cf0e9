/*
 * Renders text as a square black-on-white QR bitmap through ZXing, keeping a one-module quiet
 * margin around the code.
 */
package au.melnerix.tv

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** A [size]×[size] black-on-white QR code for [text]. */
fun iptvQr(size: Int, text: String): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    // The index runs row by row: x is it % size and y is it / size, the layout createBitmap reads.
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
