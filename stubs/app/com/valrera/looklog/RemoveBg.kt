// Stand-in for the background-removal library (U²-Net on PyTorch Mobile, model u2net.ptl), which can't run here.
// Written from its callers: the mask is made from the picture itself (pixels close to the border colour
// are background) and applied for real by getMaskedImage.
package com.valrera.looklog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class RemoveBg(@Suppress("UNUSED_PARAMETER") context: Context) : Remover<Bitmap> {

    override fun clearBackground(image: Bitmap): Flow<Bitmap> = flow {
        emit(clearBackgroundSync(image))
    }

    fun clearBackgroundSync(image: Bitmap): Bitmap = getMaskedImage(image, makeMask(image))

    /** White where the picture differs from its border colour, black where it matches it. */
    private fun makeMask(image: Bitmap): Bitmap {
        val w = image.width
        val h = image.height
        val pixels = IntArray(w * h)
        image.getPixels(pixels, 0, w, 0, 0, w, h)
        var r = 0L; var g = 0L; var b = 0L; var n = 0L
        for (x in 0 until w) for (y in intArrayOf(0, h - 1)) {
            val p = pixels[y * w + x]; r += Color.red(p); g += Color.green(p); b += Color.blue(p); n++
        }
        for (y in 0 until h) for (x in intArrayOf(0, w - 1)) {
            val p = pixels[y * w + x]; r += Color.red(p); g += Color.green(p); b += Color.blue(p); n++
        }
        val br = (r / n).toInt(); val bg = (g / n).toInt(); val bb = (b / n).toInt()
        for (i in pixels.indices) {
            val p = pixels[i]
            val d = Math.abs(Color.red(p) - br) + Math.abs(Color.green(p) - bg) + Math.abs(Color.blue(p) - bb)
            pixels[i] = if (d < 60) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Keeps the input where the mask is bright and makes it transparent where the mask is dark. */
    override fun getMaskedImage(input: Bitmap, mask: Bitmap): Bitmap {
        val w = input.width
        val h = input.height
        val scaled = if (mask.width == w && mask.height == h) mask else Bitmap.createScaledBitmap(mask, w, h, true)
        val pixels = IntArray(w * h)
        val maskPixels = IntArray(w * h)
        input.getPixels(pixels, 0, w, 0, 0, w, h)
        scaled.getPixels(maskPixels, 0, w, 0, 0, w, h)
        for (i in pixels.indices) {
            val alpha = Color.red(maskPixels[i]) * Color.alpha(pixels[i]) / 255
            pixels[i] = (alpha shl 24) or (pixels[i] and 0x00FFFFFF)
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}
