/*
 * Decodes an image from a content URI on the IO dispatcher into a bitmap scaled to fit 800x800,
 * turned upright from its EXIF orientation tag and redrawn in RGB_565. The URI is opened twice,
 * once only to read the orientation and once to decode, so a failed EXIF read just leaves the
 * image unrotated. The bitmap then passes from original to scaled to rotated to final. The finally
 * block recycles every earlier stage that is not the same object as a later one. Any failure is
 * logged and yields null instead of throwing.
 */
package com.valrera.looklog.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 解码图片，缩放至800x800范围内并按EXIF方向旋转
suspend fun TimelineViewModel.loadBitmapFromUri(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
    var originalBitmap: Bitmap? = null
    var compressedBitmap: Bitmap? = null
    var rotatedBitmap: Bitmap? = null
    var finalBitmap: Bitmap? = null
    // UNDEFINED is kept when the stream is null, the tag is absent or the read throws, and the
    // rotation step below then leaves the image unchanged.
    var orientation: Int = ExifInterface.ORIENTATION_UNDEFINED
    try {
        var inputStreamForExif: java.io.InputStream? = null
        try {
            inputStreamForExif = context.contentResolver.openInputStream(uri)
            if (inputStreamForExif != null) {
                val exifInterface = ExifInterface(inputStreamForExif)
                orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )
            }
        } catch (e: Exception) {
            // 处理异常
            Log.e("TimelineViewModel", "Error reading EXIF", e)
        } finally {
            // Closing here lets the second openInputStream start from the beginning of the data
            // again.
            inputStreamForExif?.close()
        }

        var inputStreamForBitmap: java.io.InputStream? = null
        try {
            inputStreamForBitmap = context.contentResolver.openInputStream(uri)
            originalBitmap = if (inputStreamForBitmap != null) {
                android.graphics.BitmapFactory.decodeStream(inputStreamForBitmap)
            } else null
        } catch (e: Exception) {
            // 处理异常
            Log.e("TimelineViewModel", "Error decoding bitmap", e)
            // The finally blocks still run after this early return, so the stream gets closed.
            return@withContext null
        } finally {
            inputStreamForBitmap?.close()
        }

        // A null stream or an undecodable file both land here.
        if (originalBitmap == null) return@withContext null

        // Resize logic
        val maxWidth = 800
        val maxHeight = 800
        // Taking the smaller ratio keeps the aspect ratio. A 4000x3000 image gives min(0.2,
        // 0.2667) = 0.2, so 800x600. Smaller images are scaled up too: 400x300 gives scale 2, so
        // 800x600.
        val scale = minOf(
            maxWidth.toFloat() / originalBitmap.getWidth(),
            maxHeight.toFloat() / originalBitmap.getHeight()
        )

        // toInt truncates, so a side can come out one pixel short of the exact product.
        val newWidth = (originalBitmap.getWidth() * scale).toInt()
        val newHeight = (originalBitmap.getHeight() * scale).toInt()

        compressedBitmap =
            android.graphics.Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true)

        // Rotate logic
        val matrix = Matrix()
        // The matrix starts as identity, so for a single operation pre and post give the same
        // result. NORMAL, UNDEFINED and any other value add nothing.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.preScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // postScale makes the flip apply after the rotation.
                matrix.postRotate(90f); matrix.postScale(-1f, 1f)
            }

            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.preScale(1f, -1f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f); matrix.postScale(-1f, 1f)
            }
        }

        // A 90 or 270 degree turn swaps the sides, so 800x600 becomes 600x800.
        rotatedBitmap = if (orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            android.graphics.Bitmap.createBitmap(
                compressedBitmap!!,
                0,
                0,
                compressedBitmap.getWidth(),
                compressedBitmap.getHeight(),
                matrix,
                true
            )
        } else {
            compressedBitmap
        }

        // Re-encode logic
        finalBitmap = Bitmap.createBitmap(
            rotatedBitmap!!.getWidth(),
            rotatedBitmap.getHeight(),
            Bitmap.Config.RGB_565
        )
        // Drawing onto the RGB_565 target converts the pixels and drops any alpha.
        val canvas = Canvas(finalBitmap)
        canvas.drawBitmap(rotatedBitmap, 0f, 0f, null)

        return@withContext finalBitmap
    } catch (e: Exception) {
        // 处理异常
        Log.e("TimelineViewModel", "Error processing image", e)
        // This catch covers errors from scaling, rotating and allocating, and the finally below
        // still cleans up.
        return@withContext null
    } finally {
        // 确保所有使用过的中间 bitmap 都被回收
        if (originalBitmap != compressedBitmap && originalBitmap != rotatedBitmap && originalBitmap != finalBitmap && originalBitmap != null) {
            // finalBitmap is never recycled because it is returned. Each earlier stage is recycled
            // only when no later variable holds the same object, which covers steps that passed a
            // bitmap through unchanged.
            originalBitmap.recycle()
        }
        if (compressedBitmap != rotatedBitmap && compressedBitmap != finalBitmap && compressedBitmap != null) {
            compressedBitmap.recycle()
        }
        if (rotatedBitmap != finalBitmap && rotatedBitmap != null) {
            rotatedBitmap.recycle()
        }
    }
}
