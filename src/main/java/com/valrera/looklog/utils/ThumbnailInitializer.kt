/*
 * Walks the clothing items from ClothingRepository on the IO dispatcher and uses ImageFileManager
 * to check, create or count thumbnails for their stored images. Each item's imagePath is resolved
 * against the app's files directory, and its file name without extension is the key passed to
 * thumbnailExists. initializeThumbnails and batchGenerateThumbnails both create thumbnails through
 * generateThumbnailsForExistingImages, while getThumbnailStatus only reads. initializeThumbnails
 * and getThumbnailStatus log their failures and return 0 or an empty map instead of throwing.
 */
package com.valrera.looklog.utils

import android.content.Context
import android.util.Log
import com.valrera.looklog.data.repository.ClothingRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class ThumbnailInitializer(
    private val context: Context,
    private val clothingRepository: ClothingRepository
) {
    private val imageFileManager = ImageFileManager(context)

    /**
     * 初始化所有缩略图
     */
    suspend fun initializeThumbnails(onProgress: ((Int, Int) -> Unit)? = null): Int {
        return withContext(Dispatchers.IO) {
            var generatedCount = 0

            try {
                Log.d("ThumbnailInitializer", "开始初始化缩略图...")

                // 获取所有衣物项
                val clothingItems = clothingRepository.allClothingItems.first()
                // first() takes a single snapshot of the flow, so items added during the run are
                // not seen; totalItems is the denominator passed to onProgress.
                val totalItems = clothingItems.size

                // Progress is reported 1-based before each item is checked, including items
                // without an image: with 3 items the calls are (1,3), (2,3), (3,3).
                clothingItems.forEachIndexed { index, item ->
                    onProgress?.invoke(index + 1, totalItems)

                    // 检查是否有图片
                    item.imagePath?.let { imagePath ->
                        val imageFile = File(context.filesDir, imagePath)
                        // The key is the bare file name, so "images/shirt.jpg" gives "shirt", and
                        // two paths with the same file name share one thumbnail key.
                        val imageName = imageFile.nameWithoutExtension

                        // 检查缩略图是否已存在
                        if (!imageFileManager.thumbnailExists(imageName)) {
                            // 加载原图
                            imageFileManager.loadImage(imagePath)?.let {
                                // The loaded image only has to be non-null here; its value is not
                                // passed on to the batch.
                                try {
                                    generatedCount += imageFileManager.generateThumbnailsForExistingImages { _, _, sourceName ->
                                        if (sourceName == imageName) {
                                            // The callback logs only when the batch reaches this
                                            // item's source name; other names pass silently.
                                            Log.d("ThumbnailInitializer", "正在为 $imageName 生成缩略图")
                                        }
                                    }
                                    // Counts what the batch made: it covers every image lacking a
                                    // thumbnail, so later items find theirs already made.
                                } catch (e: Exception) {
                                    // The catch is per item, so one failed batch does not stop the
                                    // loop over later items.
                                    Log.e("ThumbnailInitializer", "生成缩略图失败: $imageName", e)
                                }
                            } ?: run {
                                Log.w("ThumbnailInitializer", "无法加载图片: $imagePath")
                            }
                        } else {
                            Log.d("ThumbnailInitializer", "缩略图已存在: $imageName")
                        }
                    }
                }

                Log.d("ThumbnailInitializer", "缩略图初始化完成: $generatedCount/$totalItems")
                generatedCount

            } catch (e: Exception) {
                Log.e("ThumbnailInitializer", "缩略图初始化失败", e)
                // A failure outside the per-item catch, such as reading the repository, yields 0.
                0
            }
        }
    }

    /**
     * 批量生成缩略图
     */
    suspend fun batchGenerateThumbnails(
        onProgress: ((Int, Int, String) -> Unit)? = null
    ): Int {
        return withContext(Dispatchers.IO) {
            // Unlike initializeThumbnails, exceptions from the batch are not caught here and reach
            // the caller.
            imageFileManager.generateThumbnailsForExistingImages(onProgress)
        }
    }

    /**
     * 获取缩略图生成状态
     */
    suspend fun getThumbnailStatus(): Map<String, Int> {
        return withContext(Dispatchers.IO) {
            try {
                val clothingItems = clothingRepository.allClothingItems.first()
                var hasImage = 0
                var hasThumbnail = 0

                clothingItems.forEach { item ->
                    item.imagePath?.let { imagePath ->
                        hasImage++
                        val imageFile = File(context.filesDir, imagePath)
                        val imageName = imageFile.nameWithoutExtension
                        if (imageFileManager.thumbnailExists(imageName)) {
                            hasThumbnail++
                        }
                    }
                }

                // missingThumbnailCount is derived from the two counters: with 5 items, 4 having
                // an imagePath and 3 thumbnails found, the map holds 5, 4, 3 and 1.
                mapOf(
                    "totalItems" to clothingItems.size,
                    "hasImageCount" to hasImage,
                    "hasThumbnailCount" to hasThumbnail,
                    "missingThumbnailCount" to (hasImage - hasThumbnail)
                )
            } catch (e: Exception) {
                Log.e("ThumbnailInitializer", "获取缩略图状态失败", e)
                // On failure the map is empty, so a caller reading any of the four keys gets null.
                emptyMap()
            }
        }
    }
}
