/*
 * Keeps the timeline photo list for the UI and passes adds, edits, deletes, weather tagging and
 * clothing links to the repository and the relation DAO. On construction it starts a one-time job
 * on the IO dispatcher that moves images stored as bytes in database rows into files, gated by a
 * SharedPreferences flag. At the same time it copies every emission of the repository's image flow
 * into timelineImages. Clothing links go straight to relationDao rather than through the
 * repository. Most write methods launch fire-and-forget coroutines, so callers get no completion
 * signal or error.
 */
package com.valrera.looklog.viewmodels

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.data.converters.Converters
import com.valrera.looklog.data.dao.TimelineClothingRelationDao
import com.valrera.looklog.data.dao.TimelineImageDao
import com.valrera.looklog.data.repository.TimelineImageRepository
import com.valrera.looklog.data.repository.TimelineImageRepository.TimelineImage
import com.valrera.looklog.data.repository.TimelineImageRepository.TimelineImageSourceType
import com.valrera.looklog.data.repository.WeatherRepository
import com.valrera.looklog.model.ClothingTransform
import com.valrera.looklog.utils.ImageStorageUtil
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class TimelineViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * In this file it is written only by the collector in the second init block; the UI reads it
     * through the read-only timelineImages.
     */
    internal val _timelineImages = MutableStateFlow<List<TimelineImage>>(emptyList())
    val timelineImages: StateFlow<List<TimelineImage>> = _timelineImages

    private val appContext: Context = application.applicationContext
    /**
     * Assigned in the first init block rather than at declaration, because it needs the database
     * instance created there.
     */
    private val timelineImageDao: TimelineImageDao

    // 获取TimelineClothingRelationDao
    internal val relationDao: TimelineClothingRelationDao

    /**
     * Must stay above the repository property: Kotlin runs property initializers and init blocks
     * in declaration order, and the repository initializer reads timelineImageDao.
     */
    init {
        val database = AppDatabase.getDatabase(application)
        timelineImageDao = database.timelineImageDao()
        relationDao = database.timelineClothingRelationDao()
    }

    /**
     * Built after the first init block, so timelineImageDao is already set when it is passed in.
     */
    internal val repository: TimelineImageRepository = TimelineImageRepository(timelineImageDao, appContext)
    private val weatherRepository = WeatherRepository()

    // 缓存映射
    internal val _associatedClothingItems = MutableStateFlow<Map<UUID, List<UUID>>>(emptyMap())
    val associatedClothingItems: StateFlow<Map<UUID, List<UUID>>> = _associatedClothingItems

    companion object {
        /**
         * The flag lives in its own preferences file, so clearing other app preferences does not
         * reset it.
         */
        private const val PREFS_NAME = "TimelineMigrationPrefs"
        private const val PREF_IMAGE_MIGRATION_V1_DONE = "imageMigrationToFilesV1Done"
    }

    init {
        // Runs on IO so the decoding, file writes and row updates stay off the main thread. It
        // runs alongside the collector below, so the list may first show rows before they are
        // migrated.
        viewModelScope.launch(Dispatchers.IO) {
            runImageMigrationIfNeeded()
        }
        // Uses viewModelScope's default dispatcher and is cancelled when the ViewModel is cleared;
        // each new list from the repository replaces the previous value whole.
        viewModelScope.launch {
            repository.allTimelineImages.collect { images ->
                _timelineImages.value = images
            }
        }
    }

    private suspend fun runImageMigrationIfNeeded() {
        val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Once the flag is true, later constructions skip the query entirely.
        if (prefs.getBoolean(PREF_IMAGE_MIGRATION_V1_DONE, false)) {
            Log.i("TimelineMigration", "图片文件迁移 V1 已完成，跳过。")
            return
        }

        Log.i("TimelineMigration", "开始执行图片文件迁移 V1...")
        val converters = Converters() // For toBitmap

        var successCount = 0
        var failureCount = 0
        // Any exception stops the remaining images and skips setting the flag, so the whole pass
        // runs again the next time the ViewModel is created.
        try {
            val imagesToMigrate = timelineImageDao.getImagesMissingPathWithData()

            if (imagesToMigrate.isNotEmpty()) {
                Log.i("TimelineMigration", "发现 ${imagesToMigrate.size} 张图片需要迁移。")
            } else {
                Log.i("TimelineMigration", "没有需要迁移的图片。")
            }

            // Each row is handled on its own: bytes are decoded to a bitmap, written to a new
            // file, and the row is updated with null data and the new path. A failed row keeps its
            // bytes and does not stop the loop.
            imagesToMigrate.forEach { entity ->
                if (entity.imageData != null) {
                    val bitmap: Bitmap? = converters.toBitmap(entity.imageData)
                    if (bitmap != null) {
                        val newFileName = ImageStorageUtil.generateUniqueImageFileName()
                        val newPath = ImageStorageUtil.saveBitmapToFile(appContext, bitmap, newFileName)
                        if (newPath != null) {
                            // imageData is cleared and the path set in one update, so a row never
                            // ends up with neither.
                            val updatedEntity = entity.copy(imageData = null, imagePath = newPath)
                            timelineImageDao.updateTimelineImage(updatedEntity)
                            successCount++
                            Log.d("TimelineMigration", "图片 ID ${entity.id} 迁移成功，路径: $newPath")
                        } else {
                            // A failed save still falls through to the recycle below; the row is
                            // left unchanged.
                            failureCount++
                            Log.e("TimelineMigration", "图片 ID ${entity.id} 保存到文件失败。")
                        }
                        // The bitmap exists only for this iteration, so it is recycled whether or
                        // not the save worked, freeing its memory before the next image is
                        // decoded.
                        if (!bitmap.isRecycled) {
                            bitmap.recycle() // Be cautious if bitmap is used elsewhere, but in migration it should be temporary
                        }
                    } else {
                        failureCount++
                        Log.e("TimelineMigration", "图片 ID ${entity.id} 从 imageData 转换 Bitmap 失败。")
                    }
                } else {
                    // 根据 getImagesMissingPathWithData 的逻辑，理论上不会进入这个分支
                    Log.w("TimelineMigration", "图片 ID ${entity.id} imageData 为空，但被选中进行迁移。")
                }
            }

            Log.i("TimelineMigration", "图片迁移完成。成功: $successCount, 失败: $failureCount")
            // Set even when failureCount is above zero. For example, 5 rows with 2 save failures
            // logs 3 and 2, sets the flag, and those 2 rows keep their bytes and are not retried
            // by this migration.
            prefs.edit { putBoolean(PREF_IMAGE_MIGRATION_V1_DONE, true) }
        } catch (e: Exception) {
            Log.e("TimelineMigration", "图片迁移过程中发生严重错误。", e)
        }
    }

    /**
     * 在IO线程中处理从URI加载的图片
     */
    private suspend fun processImageFromUri(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        loadBitmapFromUri(context, uri)
    }

    /**
     * Decodes the URI off the main thread, then inserts a new record holding the bitmap, no path
     * and no transforms. If decoding returns null, nothing is inserted and only an error is
     * logged.
     */
    fun addTimelineImage(
        uri: Uri,
        date: LocalDate,
        sourceType: TimelineImageSourceType = TimelineImageSourceType.GALLERY,
        description: String = "" // 描述参数
    ) {
        viewModelScope.launch {
            val bitmap = processImageFromUri(appContext, uri) // This now offloads to IO
            if (bitmap != null) {
                val newTimelineImage = TimelineImage(
                    // id is left to its default for a new item
                    date = date,
                    imageData = bitmap,
                    sourceType = sourceType,
                    description = description,
                    imagePath = null,
                    clothingTransforms = emptyList()
                )
                repository.insertTimelineImage(newTimelineImage) // Database operations are already handled in IO by Room
                Log.d("TimelineViewModel", "Timeline image addition request sent to repository.")
            } else {
                Log.e("TimelineViewModel", "Failed to process image for addTimelineImage. Bitmap is null.")
            }
        }
    }

    /**
     * Fire-and-forget. Unlike the TimelineImage overload of addTimelineImage, any exception from
     * the repository is not caught here.
     */
    fun deleteTimelineImage(timelineImage: TimelineImage) {
        viewModelScope.launch {
            repository.deleteTimelineImage(timelineImage)
            Log.d("TimelineViewModel", "Timeline image deletion request sent to repository for ID: ${timelineImage.id}")
        }
    }

    // Gets a single timeline image by ID
    suspend fun getTimelineImageById(id: UUID): TimelineImage? {
        // Returns null when the repository finds no image for the id.
        return withContext(Dispatchers.IO) { // Database query
            repository.getTimelineImageById(id)
        }
    }

    /**
     * 将服饰与Timeline图片关联
     * @param timelineImageId Timeline图片ID
     * @param clothingItemId 服饰ID
     */
    fun associateClothingWithTimelineImage(timelineImageId: UUID, clothingItemId: UUID) {
        // Launched independently on IO, so a verifyAssociation call made right after may run
        // before this association is written.
        viewModelScope.launch(Dispatchers.IO) { // Database operation
            // 使用关联DAO方法创建关联
            associateClothing(timelineImageId, clothingItemId, this@TimelineViewModel)
        }
    }

    /**
     * 验证关联是否成功
     * @param timelineImageId Timeline图片ID
     * @param clothingItemId 服饰ID
     */
    fun verifyAssociation(timelineImageId: UUID, clothingItemId: UUID) {
        viewModelScope.launch(Dispatchers.IO) {
            // first() takes the DAO flow's current list once and then stops collecting. The result
            // is only logged and never returned to the caller.
            try {
                // 使用DAO的Flow API获取所有Timeline关联（只取当前一次）
                relationDao.getClothingItemsForTimelineImage(timelineImageId).first().let { clothingIds ->
                    val hasAssociation = clothingIds.contains(clothingItemId)
                    Log.d("TimelineViewModel", "验证关联: Timeline图片 $timelineImageId 与服饰 $clothingItemId 的关联是否存在: $hasAssociation")
                }
            } catch (e: Exception) {
                Log.e("TimelineViewModel", "验证关联失败", e)
            }
        }
    }

    /**
     * 删除Timeline图片与服饰的关联
     * @param timelineImageId Timeline图片 ID
     * @param clothingItemId 服饰ID
     */
    fun removeClothingAssociation(timelineImageId: UUID, clothingItemId: UUID) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Failures are logged and not rethrown, so callers cannot tell whether the link
                // was removed.
                relationDao.deleteRelation(timelineImageId, clothingItemId)
                Log.d("TimelineViewModel", "删除关联 $timelineImageId - $clothingItemId 完成")
            } catch (e: Exception) {
                Log.e("TimelineViewModel", "删除关联失败", e)
            }
        }
    }

    /**
     * 获取与Timeline图片关联的服饰ID列表
     * @param timelineImageId Timeline图片ID
     * @return 服饰ID列表的Flow
     */
    fun getAssociatedClothingIds(timelineImageId: UUID): Flow<List<UUID>> {
        // Returns the DAO flow as is; the caller chooses the collecting scope.
        return relationDao.getClothingItemsForTimelineImage(timelineImageId)
    }

    /**
     * 刷新特定Timeline图片的关联数据
     * 目前仅记录一条警告日志
     */
    fun refreshAssociations(timelineImageId: UUID) {
        // Only logs a warning; no association data is reloaded.
        Log.w("TimelineViewModel", "refreshAssociations 方法可能需要重新评估其必要性和实现")
    }

    // Update function for entirely replacing an image
    suspend fun updateTimelineImage(
        imageId: UUID,
        uri: Uri,
        sourceType: TimelineImageSourceType = TimelineImageSourceType.GALLERY
    ): Any? = withContext(Dispatchers.IO) {
        // Runs the helper on IO and returns its result typed as Any?, which the caller must cast.
        updateTimelineImageFromUri(imageId, uri, appContext, sourceType)
    }

    // Update function for refining an existing image (e.g., with new transforms)
    suspend fun updateTimelineImageWithBitmap(
        imageId: UUID,
        bitmap: Bitmap,
        sourceType: TimelineImageSourceType,
        clothingTransforms: List<ClothingTransform>
    ) {
        // Database operations are handled in IO by Room
        withContext(Dispatchers.IO) {
            // Read-copy-write: the copy replaces only the bitmap, source type and transforms, and
            // keeps the date, description and other fields of the stored record. An unknown id is
            // only logged and the call returns normally.
            val existingImage = repository.getTimelineImageById(imageId) // DB access in IO
            if (existingImage != null) {
                val updatedImage = existingImage.copy(
                    imageData = bitmap,
                    sourceType = sourceType,
                    clothingTransforms = clothingTransforms
                )
                repository.updateTimelineImage(updatedImage) // DB access in IO
                Log.d("TimelineViewModel", "Timeline image update from bitmap for ID: $imageId")
            } else {
                Log.e("TimelineViewModel", "Existing image not found for bitmap update: $imageId")
            }
        }
    }

    // Updates only the description of a timeline image
    suspend fun updateTimelineDescription(imageId: UUID, newDescription: String) {
        // Database operations are handled in IO by Room
        withContext(Dispatchers.IO) {
            val existingImage = repository.getTimelineImageById(imageId)
            if (existingImage != null) {
                // Unlike the bitmap update above, imageData is set to null here and only the
                // description is given a new value.
                val updatedImage = existingImage.copy(imageData = null, description = newDescription)
                repository.updateTimelineImage(updatedImage)
                Log.d("TimelineViewModel", "Description updated for timeline image: $imageId")
            } else {
                Log.e("TimelineViewModel", "Cannot update description, image not found: $imageId")
            }
        }
    }

    suspend fun recordTodayWeather(imageId: UUID, location: String?): Result<String> {
        return withContext(Dispatchers.IO) {
            // Fails fast for an unknown id, before any weather request is made.
            val existingImage = repository.getTimelineImageById(imageId)
                ?: return@withContext Result.failure(IllegalStateException("未找到穿搭记录"))

            val weatherResult = weatherRepository.fetchCurrentWeatherSummary(location ?: "")
            // A weather failure is passed back unchanged, so the getOrThrow below can only run on
            // a success and does not throw.
            weatherResult.exceptionOrNull()?.let { return@withContext Result.failure(it) }

            val weatherSummary = weatherResult.getOrThrow()
            // Passing a null bitmap (as updateTimelineDescription does) leaves the stored image
            // untouched, so only the weather summary changes here; the image file is not rewritten.
            repository.updateTimelineImage(existingImage.copy(imageData = null, weatherDescription = weatherSummary))
            // The summary is returned so the caller can show it without reading the record again.
            Result.success(weatherSummary)
        }
    }

    // 获取与特定服饰关联的所有Timeline图片（返回Flow）
    fun getTimelineImagesForClothing(clothingId: UUID): Flow<List<TimelineImage>> {
        // 返回Flow，让UI收集并响应数据变化
        return relationDao.getTimelineImagesForClothingItem(clothingId).map { timelineImageIds ->
            timelineImageIds.mapNotNull { repository.getTimelineImageById(it) }
        }
    }

    /**
     * Inserts a record the caller has already built. Unlike the URI overload, exceptions from the
     * insert are caught and logged.
     */
    fun addTimelineImage(timelineImage: TimelineImage) {
        viewModelScope.launch {
            try {
                repository.insertTimelineImage(timelineImage)
                Log.d("TimelineViewModel", "Timeline image addition from bitmap sent to repository.")
            } catch (e: Exception) {
                Log.e("TimelineViewModel", "Failed to add timeline image from bitmap", e)
            }
        }
    }
}
