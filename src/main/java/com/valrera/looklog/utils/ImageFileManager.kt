/*
 * Stores bitmaps as files under the app's internal files directory, in a fixed images folder with
 * a thumbnails subfolder inside it. saveImage writes PNG if the bitmap has an alpha channel and
 * JPEG otherwise, and can also write a scaled thumbnail under the same base name. It returns a
 * path relative to filesDir, which loadImage, deleteImage, imageExists and getAbsolutePath take
 * back. The thumbnail methods take only the base name and check the .png file before the .jpg one.
 * Both directories are created lazily on first access, and the batch methods rebuild missing
 * thumbnails, delete files not in a caller-supplied path set, and report counts and sizes.
 */
package com.valrera.looklog.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/**
 * 图片文件管理工具类
 * 负责将图片文件保存到内部存储
 * 自动生成缩略图
 */
class ImageFileManager(private val context: Context) {

    companion object {
        private const val TAG = "ImageFileManager"
        private const val IMAGES_DIR = "clothing_images"
        private const val THUMBNAILS_DIR = "thumbnails"
        /**
         * createThumbnail scales each image so its longer side becomes this many pixels.
         */
        private const val THUMBNAIL_SIZE = 300 // 缩略图尺寸
        /**
         * Originals are saved at this JPEG quality, and thumbnails at 5 less, which is 80.
         */
        private const val JPEG_QUALITY = 85 // JPEG压缩质量
    }

    // 图片存储目录
    private val imagesDir: File by lazy {
        // The directory is created at most once, on the first access of the lazy property.
        File(context.filesDir, IMAGES_DIR).apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    // 缩略图存储目录
    private val thumbnailsDir: File by lazy {
        // Because this directory is nested inside imagesDir, reading it also initializes imagesDir
        // first.
        File(imagesDir, THUMBNAILS_DIR).apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    /**
     * 保存图片文件并自动生成缩略图
     * @param bitmap 要保存的图片
     * @param fileName 文件名（不包含扩展名）
     * @param generateThumbnail 是否生成缩略图
     * @return 保存后的相对路径
     */
    fun saveImage(bitmap: Bitmap, fileName: String = UUID.randomUUID().toString(), generateThumbnail: Boolean = true): String? {
        // Only IOException is caught here, and it turns into a null result. A failed thumbnail
        // never changes the result, because generateThumbnail catches its own exceptions and its
        // Boolean is ignored.
        return try {
            // 判断图片是否有透明通道
            val hasAlpha = bitmap.hasAlpha()
            // For example, a bitmap with alpha becomes "<fileName>.png", written losslessly, and
            // an opaque one becomes "<fileName>.jpg".
            val extension = if (hasAlpha) "png" else "jpg"
            
            // 原图文件
            val imageFile = File(imagesDir, "$fileName.$extension")
            
            // 保存原图
            FileOutputStream(imageFile).use { outputStream ->
                val format = if (hasAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                val quality = if (hasAlpha) 100 else JPEG_QUALITY
                bitmap.compress(format, quality, outputStream)
            }
            
            // 生成缩略图
            if (generateThumbnail) {
                // Passing the same fileName lets loadThumbnail, thumbnailExists and
                // deleteThumbnail find this thumbnail by base name alone.
                generateThumbnail(bitmap, fileName)
            }
            
            // 返回相对于应用文件目录的路径
            val relativePath = "$IMAGES_DIR/$fileName.$extension"
            Log.d(TAG, "Image saved successfully: $relativePath (${imageFile.length()} bytes)")
            relativePath
            
        } catch (e: IOException) {
            Log.e(TAG, "Failed to save image: ${e.message}")
            null
        }
    }


    /**
     * 从文件路径加载图片
     * @param relativePath 相对路径
     * @return 加载的Bitmap，失败返回null
     */
    fun loadImage(relativePath: String): Bitmap? {
        return try {
            // The path is resolved against filesDir, not imagesDir, so it must keep the folder
            // prefix that saveImage returns.
            val imageFile = File(context.filesDir, relativePath)
            if (imageFile.exists()) {
                // decodeFile returns null for a file it cannot decode, so a null result can mean
                // an unreadable file as well as a missing one.
                BitmapFactory.decodeFile(imageFile.absolutePath)
            } else {
                Log.w(TAG, "Image file not found: $relativePath")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load image: ${e.message}")
            null
        }
    }

    /**
     * 生成缩略图
     * @param originalBitmap 原始图片
     * @param fileName 文件名
     * @return 是否成功生成缩略图
     */
    private fun generateThumbnail(originalBitmap: Bitmap, fileName: String): Boolean {
        return try {
            val thumbnail = createThumbnail(originalBitmap, THUMBNAIL_SIZE)
            val hasAlpha = originalBitmap.hasAlpha()
            // The extension is derived again from the original bitmap, so a thumbnail always
            // shares its original's format.
            val extension = if (hasAlpha) "png" else "jpg"
            val thumbnailFile = File(thumbnailsDir, "$fileName.$extension")
            
            FileOutputStream(thumbnailFile).use { outputStream ->
                val format = if (hasAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                val quality = if (hasAlpha) 100 else (JPEG_QUALITY - 5)
                thumbnail.compress(format, quality, outputStream)
            }
            
            Log.d(TAG, "Thumbnail generated: $fileName.$extension (${thumbnailFile.length()} bytes)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to generate thumbnail: ${e.message}")
            false
        }
    }

    /**
     * 创建缩略图
     * @param originalBitmap 原始图片
     * @param targetSize 目标尺寸
     * @return 缩略图Bitmap
     */
    private fun createThumbnail(originalBitmap: Bitmap, targetSize: Int): Bitmap {
        // In createThumbnail, scale = min(300/width, 300/height). For 1200x800 that is min(0.25,
        // 0.375) = 0.25, giving 300x200. A 150x100 image gets scale 2.0, so it is enlarged to
        // 300x200.
        val width = originalBitmap.width
        val height = originalBitmap.height
        
        // 计算缩放比例
        val scale = minOf(
            targetSize.toFloat() / width,
            targetSize.toFloat() / height
        )
        
        val matrix = Matrix().apply {
            postScale(scale, scale)
        }
        
        // Passing filter=true smooths the pixels while the matrix scale is applied.
        return Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, true)
    }

    /**
     * 加载缩略图
     * @param fileName 文件名（不包含扩展名）
     * @return 缩略图Bitmap，失败返回null
     */
    fun loadThumbnail(fileName: String): Bitmap? {
        return try {
            // 尝试加载PNG缩略图
            val pngThumbnail = File(thumbnailsDir, "$fileName.png")
            // Because the PNG file is checked first, it wins if both files exist.
            if (pngThumbnail.exists()) {
                return BitmapFactory.decodeFile(pngThumbnail.absolutePath)
            }
            
            // 尝试加载JPG缩略图
            val jpgThumbnail = File(thumbnailsDir, "$fileName.jpg")
            if (jpgThumbnail.exists()) {
                return BitmapFactory.decodeFile(jpgThumbnail.absolutePath)
            }
            
            // The result is null when neither a PNG nor a JPG thumbnail exists.
            null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load thumbnail: ${e.message}")
            null
        }
    }

    /**
     * 获取缩略图路径
     * @param fileName 文件名（不包含扩展名）
     * @return 缩略图完整路径
     */
    fun getThumbnailPath(fileName: String): String? {
        // 检查PNG缩略图
        val pngThumbnail = File(thumbnailsDir, "$fileName.png")
        if (pngThumbnail.exists()) {
            // This returns an absolute path, unlike the relative paths that saveImage returns.
            return pngThumbnail.absolutePath
        }
        
        // 检查JPG缩略图
        val jpgThumbnail = File(thumbnailsDir, "$fileName.jpg")
        if (jpgThumbnail.exists()) {
            return jpgThumbnail.absolutePath
        }
        
        return null
    }

    /**
     * 检查缩略图是否存在
     * @param fileName 文件名（不包含扩展名）
     * @return 缩略图是否存在
     */
    fun thumbnailExists(fileName: String): Boolean {
        val pngThumbnail = File(thumbnailsDir, "$fileName.png")
        val jpgThumbnail = File(thumbnailsDir, "$fileName.jpg")
        return pngThumbnail.exists() || jpgThumbnail.exists()
    }

    /**
     * 删除图片文件和缩略图
     * @param relativePath 相对路径
     * @return 是否删除成功
     */
    fun deleteImage(relativePath: String): Boolean {
        return try {
            val file = File(context.filesDir, relativePath)
            // A missing file counts as deleted, so thumbnail cleanup still runs for it. The
            // thumbnail outcome never affects the returned value.
            val deleted = if (file.exists()) {
                file.delete()
            } else {
                true // 文件不存在也算删除成功
            }
            
            // 删除对应的缩略图
            if (deleted) {
                // The base name is taken from the last segment of the relative path, so
                // "clothing_images/abc.jpg" removes thumbnails named "abc".
                val fileName = file.nameWithoutExtension
                deleteThumbnail(fileName)
            }
            
            deleted
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete image: ${e.message}")
            false
        }
    }

    /**
     * 删除缩略图
     * @param fileName 文件名（不包含扩展名）
     * @return 是否删除成功
     */
    private fun deleteThumbnail(fileName: String): Boolean {
        return try {
            // The flag starts true, so a thumbnail that does not exist counts as a success.
            var deleted = true
            
            // 删除PNG缩略图
            val pngThumbnail = File(thumbnailsDir, "$fileName.png")
            if (pngThumbnail.exists()) {
                deleted = pngThumbnail.delete()
            }
            
            // 删除JPG缩略图
            val jpgThumbnail = File(thumbnailsDir, "$fileName.jpg")
            if (jpgThumbnail.exists()) {
                // The JPG delete runs before the && check, so it is attempted even when the PNG
                // delete failed.
                deleted = jpgThumbnail.delete() && deleted
            }
            
            deleted
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete thumbnail: ${e.message}")
            false
        }
    }

    /**
     * 获取图片的完整路径
     * @param relativePath 相对路径
     * @return 完整路径
     */
    fun getAbsolutePath(relativePath: String): String {
        // No existence check is made; the path is only resolved against filesDir.
        return File(context.filesDir, relativePath).absolutePath
    }

    /**
     * 检查图片文件是否存在
     * @param relativePath 相对路径
     * @return 是否存在
     */
    fun imageExists(relativePath: String): Boolean {
        val file = File(context.filesDir, relativePath)
        return file.exists()
    }

    /**
     * 为现有图片生成缩略图（用于批量处理）
     * @param callback 进度回调 (current, total, fileName)
     * @return 生成的缩略图数量
     */
    fun generateThumbnailsForExistingImages(
        callback: ((Int, Int, String) -> Unit)? = null
    ): Int {
        var generatedCount = 0
        
        try {
            // Only top-level .jpg and .png files that are not hidden are listed. The thumbnails
            // folder is left out because it is not a file. A null listing returns 0.
            val imageFiles = imagesDir.listFiles { file ->
                file.isFile && 
                !file.name.startsWith(".") && 
                (file.extension == "jpg" || file.extension == "png") &&
                file.parentFile?.name != THUMBNAILS_DIR
            } ?: return 0
            
            val totalFiles = imageFiles.size
            Log.d(TAG, "Starting batch thumbnail generation for $totalFiles images")
            
            imageFiles.forEachIndexed { index, imageFile ->
                val fileName = imageFile.nameWithoutExtension
                
                // 调用进度回调
                callback?.invoke(index + 1, totalFiles, fileName)
                
                // 检查缩略图是否已存在
                if (!thumbnailExists(fileName)) {
                    // 加载原图并生成缩略图
                    val originalBitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                    if (originalBitmap != null) {
                        if (generateThumbnail(originalBitmap, fileName)) {
                            generatedCount++
                        }
                        // The bitmap is recycled only after its thumbnail has been written, which
                        // frees its pixel memory before the next file is decoded.
                        originalBitmap.recycle()
                    } else {
                        Log.w(TAG, "Failed to decode image: ${imageFile.name}")
                    }
                } else {
                    Log.d(TAG, "Thumbnail already exists for: $fileName")
                }
            }
            
            Log.d(TAG, "Batch thumbnail generation completed: $generatedCount/$totalFiles")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to generate thumbnails for existing images: ${e.message}")
        }
        
        // This counts only newly written thumbnails. If an exception stops the loop, the count
        // reached so far is returned.
        return generatedCount
    }

    /**
     * 清理未被引用的图片文件
     * @param usedPaths 正在被使用的图片路径集合
     */
    fun cleanupUnusedImages(usedPaths: Set<String>) {
        try {
            // Unlike the batch generator, this listing takes every file regardless of extension.
            val imageFiles = imagesDir.listFiles { file ->
                file.isFile && file.parentFile?.name != THUMBNAILS_DIR
            }
            
            imageFiles?.forEach { file ->
                val relativePath = "$IMAGES_DIR/${file.name}"
                // This is an exact string match, so paths in usedPaths must have the same form
                // that saveImage returns.
                if (relativePath !in usedPaths) {
                    file.delete()
                    Log.d(TAG, "Deleted unused image: $relativePath")
                    
                    // 同时删除对应的缩略图
                    val fileName = file.nameWithoutExtension
                    deleteThumbnail(fileName)
                }
            }
            
            // 清理孤立的缩略图文件
            val thumbnailFiles = thumbnailsDir.listFiles() ?: return
            thumbnailFiles.forEach { thumbnailFile ->
                val fileName = thumbnailFile.nameWithoutExtension
                
                // 检查对应的原图是否存在
                val hasOriginalImage = usedPaths.any { path ->
                    File(context.filesDir, path).nameWithoutExtension == fileName
                }
                
                if (!hasOriginalImage) {
                    thumbnailFile.delete()
                    Log.d(TAG, "Deleted orphaned thumbnail: ${thumbnailFile.name}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cleanup unused images: ${e.message}")
        }
    }

    /**
     * 获取存储统计信息
     * @return Map包含存储统计信息
     */
    fun getStorageStats(): Map<String, Any> {
        return try {
            val originalImages = imagesDir.listFiles { file ->
                file.isFile && file.parentFile?.name != THUMBNAILS_DIR
            } ?: emptyArray()
            
            val thumbnails = thumbnailsDir.listFiles() ?: emptyArray()
            
            // Both sums are totals of file lengths in bytes.
            val originalSize = originalImages.sumOf { it.length() }
            val thumbnailSize = thumbnails.sumOf { it.length() }
            
            mapOf(
                "originalCount" to originalImages.size,
                "thumbnailCount" to thumbnails.size,
                "originalSizeMB" to originalSize / 1024.0 / 1024.0,
                "thumbnailSizeMB" to thumbnailSize / 1024.0 / 1024.0,
                "totalSizeMB" to (originalSize + thumbnailSize) / 1024.0 / 1024.0
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get storage stats: ${e.message}")
            // On failure an empty map is returned, so callers cannot assume any key is present.
            emptyMap()
        }
    }
}
