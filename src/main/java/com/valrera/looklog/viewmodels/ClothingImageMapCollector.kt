/*
 * Turns each emitted list of timeline image IDs into the matching timeline images by looking each
 * ID up through the view model's repository. It then forwards the resulting list to the wrapped
 * downstream collector, logging the IDs and each image found.
 */
package com.valrera.looklog.viewmodels

import android.util.Log
import com.valrera.looklog.data.repository.TimelineImageRepository
import java.util.UUID

/**
 * 辅助收集器，用于将衣物关联的时间轴图片 ID 映射到时间轴图片
 */
internal class ClothingImageMapCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<TimelineImageRepository.TimelineImage>>,
    private val clothingId: UUID,
    private val viewModel: TimelineViewModel
) : kotlinx.coroutines.flow.FlowCollector<List<UUID>> {
    override suspend fun emit(value: List<UUID>) {
        // 添加日志以检查关联ID
        Log.d("TimelineViewModel", "为衣物 $clothingId 找到关联穿搭IDs: $value")
        
        // 将时间轴图片 ID 映射到时间轴图片对象
        val timelineImages = value.mapNotNull { timelineImageId ->
            val image = viewModel.repository.getTimelineImageById(timelineImageId)
            image?.let {
                // 添加日志以检查图片数据和路径
                val path = it.imagePath
                val hasData = it.imageData != null
                Log.d("TimelineViewModel", "加载穿搭图片 $timelineImageId, 路径: $path, 有图像数据: $hasData")
                it
            }
        }
        // Emits even when every lookup returned null, so an empty or wholly unmatched ID list
        // reaches downstream as an empty list, not as a skipped emission.
        downstream.emit(timelineImages)
    }
}
