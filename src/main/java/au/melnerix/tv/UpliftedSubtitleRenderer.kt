package au.melnerix.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.ImageView

/** Draws a sample caption in a subtitle look, for the look page's preview. */
internal object UpliftedSubtitleRenderer {
    fun presentAndroid(view: ImageView, look: OdSubtitleLook) {
        val width = view.resources.displayMetrics.widthPixels
        val height = view.resources.displayMetrics.heightPixels
        val text = "The quick brown fox jumps over the lazy dog."
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = height * look.size.fraction
            textAlign = Paint.Align.CENTER
            color = if (look.background == OdSubBackground.Yellow) 0xFFFFE14D.toInt() else android.graphics.Color.WHITE
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val textWidth = paint.measureText(text)
        val baseline = height * 0.85f
        val box = when (look.background) {
            OdSubBackground.BlackBox -> 0xB3000000.toInt()
            OdSubBackground.Box -> 0xFF000000.toInt()
            else -> null
        }
        if (box != null) {
            val pad = paint.textSize * 0.25f
            canvas.drawRect(width / 2f - textWidth / 2f - pad, baseline + paint.ascent() - pad,
                width / 2f + textWidth / 2f + pad, baseline + paint.descent() + pad, Paint().apply { color = box })
        }
        if (look.background == OdSubBackground.Shadow || look.background == OdSubBackground.Yellow) {
            paint.setShadowLayer(paint.textSize * 0.08f, 2f, 2f, 0xFF000000.toInt())
        }
        canvas.drawText(text, width / 2f, baseline, paint)
        view.setImageBitmap(bitmap)
    }
}
