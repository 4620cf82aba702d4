/*
 * Writes bitmaps into the app's internal files directory, reads them back and deletes them by
 * absolute path. saveBitmapToFile picks PNG when the bitmap has alpha or PNG is forced, and JPEG
 * at quality 90 otherwise. It puts names that contain a slash into that relative subdirectory and
 * all other names into timeline_images, then returns the absolute path that loadBitmapFromFile and
 * deleteImageFile later accept. generateUniqueImageFileName supplies a base name, and every
 * failure is reported as null or false rather than thrown.
 */
package com.valrera.looklog.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.io.use

object ImageStorageUtil {

    private const val IMAGE_SUBDIR = "timeline_images"
    private const val COMPRESSION_QUALITY = 90

    /**
     * 生成保存图片到本地文件系统，并返回文件路径
     */
    fun saveBitmapToFile(context: Context, bitmap: Bitmap, fileName: String, forcePng: Boolean = false): String? {
        // 检查是否包含透明通道或强制使用PNG
        val hasTransparency = bitmap.hasAlpha() || forcePng
        // The extension is always appended here, so callers pass a name without one: "abc" with
        // alpha becomes "abc.png", and without alpha "abc.jpg".
        val extension = if (hasTransparency) "png" else "jpg"
        
        // Only the last slash splits the name: "outfit_images/id_ts" gives directory
        // "outfit_images" and file "id_ts.png", while "a/b/c" gives directory "a/b" and file "c"
        // plus the extension.
        val imageFile = if (fileName.contains("/")) {
            // 如果文件名包含路径（如 outfit_images/id_timestamp），则直接保存到对应目录
            val lastSlashIndex = fileName.lastIndexOf("/")
            val dirPath = fileName.substring(0, lastSlashIndex)
            val actualFileName = fileName.substring(lastSlashIndex + 1)
            
            // 创建目录（如果不存在）
            val targetDir = File(context.filesDir, dirPath)
            if (!targetDir.exists()) {
                // mkdirs also creates missing parent directories; if it fails, null is returned
                // before any file is opened.
                if (!targetDir.mkdirs()) {
                    Log.e("ImageStorageUtil", "无法创建目录: ${targetDir.absolutePath}")
                    return null
                }
            }
            
            File(targetDir, "$actualFileName.$extension")
        } else {
            // 默认保存到 timeline_images 目录
            val imagesDir = File(context.filesDir, IMAGE_SUBDIR)
            if (!imagesDir.exists()) {
                if (!imagesDir.mkdirs()) {
                    Log.e("ImageStorageUtil", "无法创建目录: ${imagesDir.absolutePath}")
                    return null
                }
            }
            
            File(imagesDir, "$fileName.$extension")
        }
        // FileOutputStream truncates an existing file of the same name, so saving under a reused
        // name overwrites the earlier image.
        return try {
            // use closes the stream on both paths, including when a failed compress throws, so the
            // partial file can be deleted in the catch.
            FileOutputStream(imageFile).use { outputStream ->
                if (hasTransparency) {
                    // 透明或强制PNG时使用PNG格式（无损压缩）
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) throw IOException("PNG压缩失败")
                    Log.d("ImageStorageUtil", "图片已保存为PNG (支持透明): ${imageFile.absolutePath}")
                } else {
                    // 其余图片使用JPEG
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, outputStream)) throw IOException("JPEG压缩失败")
                    Log.d("ImageStorageUtil", "图片已保存为JPEG: ${imageFile.absolutePath}")
                }
            }
            
            imageFile.absolutePath // 返回文件的绝对路径
        } catch (e: IOException) {
            // Only IOException is caught; this includes the ones thrown above when compress
            // returns false, so a failed encode also yields null and leaves no half-written file.
            Log.e("ImageStorageUtil", "保存图片失败: ${imageFile.absolutePath}", e)
            if (imageFile.exists()) {
                imageFile.delete() // 如果保存失败，删除可能已创建的部分文件
            }
            null // 保存失败时返回null
        }
    }

    /**
     * 保存穿搭图片（强制PNG，支持透明背景）
     */
    fun saveOutfitBitmapToFile(context: Context, bitmap: Bitmap, fileName: String): String? {
        return saveBitmapToFile(context, bitmap, fileName, forcePng = true)
    }


    /**
     * 从本地文件路径加载图片并返回Bitmap对象
     */
    fun loadBitmapFromFile(filePath: String): Bitmap? {
        return try {
            val file = File(filePath)
            // A missing path or a directory returns null before any decoding is attempted.
            if (!file.exists() || !file.isFile) {
                Log.w("ImageStorageUtil", "文件不存在或不是一个文件: $filePath")
                return null
            }
            
            Log.d("ImageStorageUtil", "开始从文件加载图片: $filePath")
            Log.d("ImageStorageUtil", "文件大小: ${file.length()} bytes")
            
            // decodeFile returns null for data it cannot decode instead of throwing, so callers
            // get null both for unreadable content and for exceptions caught below.
            val bitmap = BitmapFactory.decodeFile(filePath)
            if (bitmap != null) {
                Log.d("ImageStorageUtil", "成功加载图片，尺寸: ${bitmap.width}x${bitmap.height}")
            } else {
                Log.e("ImageStorageUtil", "BitmapFactory.decodeFile返回null，可能文件损坏")
            }
            
            bitmap
        } catch (e: Exception) {
            Log.e("ImageStorageUtil", "从文件加载 Bitmap 失败: $filePath", e)
            null
        }
    }

    /**
     * 删除本地图片文件
     */
    fun deleteImageFile(filePath: String?): Boolean {
        // Null or empty input is reported as success, so callers can pass an optional path without
        // checking it first.
        if (filePath.isNullOrEmpty()) {
            Log.w("ImageStorageUtil", "尝试删除的路径为空")
            return true // 路径为空，视为已删除
        }
        return try {
            val file = File(filePath)
            if (file.exists()) {
                // The result of delete is returned directly, so false means the file exists but
                // could not be removed.
                file.delete()
            } else {
                Log.w("ImageStorageUtil", "要删除的文件不存在: $filePath")
                true // 文件不存在，也视为已删除
            }
        } catch (e: SecurityException) {
            Log.e("ImageStorageUtil", "删除文件失败 (权限问题): $filePath", e)
            false
        } catch (e: IOException) {
            Log.e("ImageStorageUtil", "删除文件失败 (IO问题): $filePath", e)
            false
        }
    }

    fun generateUniqueImageFileName(): String {
        // Gives a random base name with no extension; saveBitmapToFile adds ".png" or ".jpg" to
        // it.
        return UUID.randomUUID().toString() // 使用UUID作为唯一文件名
    }

}
