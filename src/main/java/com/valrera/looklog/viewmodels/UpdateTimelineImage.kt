/*
 * Replaces the image data of an existing timeline record with a bitmap loaded from a URI, all on
 * the IO dispatcher. The record is fetched by id, copied with the new bitmap and sourceType, and
 * handed to the repository. It is then read back, and its path and whether its data is null are
 * logged.
 */
package com.valrera.looklog.viewmodels

import android.content.Context
import android.net.Uri
import android.util.Log
import com.valrera.looklog.data.repository.TimelineImageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * The existing record is kept, with only its bitmap and sourceType replaced. Failures are logged,
 * not thrown.
 */
suspend fun TimelineViewModel.updateTimelineImageFromUri(imageId: UUID, uri: Uri, context: Context, sourceType: TimelineImageRepository.TimelineImageSourceType) {
    withContext(Dispatchers.IO) {
        Log.d("TimelineViewModel", "开始更新图片，imageId: $imageId, uri: $uri")
        // When loadBitmapFromUri returns null, the run branch below logs the failure and no
        // repository call is made.
        loadBitmapFromUri(context, uri)?.let { bitmap ->
            Log.d("TimelineViewModel", "图片处理完成，尺寸: ${bitmap.width}x${bitmap.height}")

            // 获取原始图片
            val originalImage = repository.getTimelineImageById(imageId)
            if (originalImage == null) {
                Log.e("TimelineViewModel", "Existing image not found for update: $imageId")
                // This exits only the let block. Its Unit result is not null, so the elvis branch
                // does not also run.
                return@let
            }

            Log.d("TimelineViewModel", "找到原始图片，当前路径: ${originalImage.imagePath}")

            // 创建更新后的图片对象
            val updatedImage = originalImage.copy(
                imageData = bitmap,  // 使用新的bitmap数据
                sourceType = sourceType
            )

            // 调用repository.updateTimelineImage
            repository.updateTimelineImage(updatedImage)
            Log.d("TimelineViewModel", "Timeline image update request sent to repository for ID: $imageId")

            // 验证更新是否成功
            val verifyImage = repository.getTimelineImageById(imageId)
            // The re-read record is only logged, and nothing acts on what it shows.
            Log.d("TimelineViewModel", "验证更新结果: imagePath=${verifyImage?.imagePath}, imageData是否为空=${verifyImage?.imageData == null}")
            
        } ?: run {
            Log.e("TimelineViewModel", "Failed to process image for updateTimelineImage. Bitmap is null. Image ID: $imageId")
        }
    }
}
