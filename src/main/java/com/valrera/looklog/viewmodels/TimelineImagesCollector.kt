package com.valrera.looklog.viewmodels

import androidx.lifecycle.viewModelScope
import com.valrera.looklog.data.repository.TimelineImageRepository
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 收集器，用于处理 timelineImages 的收集
 */
internal class TimelineImagesCollector(
    private val viewModel: TimelineViewModel
) : kotlinx.coroutines.flow.FlowCollector<List<TimelineImageRepository.TimelineImage>> {
    private val collectors = mutableListOf<Job>()

    /**
     * Each emission first publishes the image list, cancels the previous emission's coroutines,
     * then starts one coroutine per image in viewModelScope, so this returns before any clothing
     * IDs arrive.
     */
    override suspend fun emit(value: List<TimelineImageRepository.TimelineImage>) {
        // 更新时间轴图片列表
        viewModel._timelineImages.value = value
        collectors.forEach { it.cancel() }
        collectors.clear()
        
        // 加载每个时间轴图片关联的衣物 IDs
        val associatedItems = mutableMapOf<UUID, List<UUID>>()
        
        value.forEach { image ->
            collectors += viewModel.viewModelScope.launch {
                viewModel.relationDao.getClothingItemsForTimelineImage(image.id).collect { ids ->
                    // 更新关联关系
                    val updatedMap = viewModel._associatedClothingItems.value.toMutableMap()
                    // Copies the current map and replaces only this image's entry, so results from
                    // other images' coroutines are kept.
                    updatedMap[image.id] = ids
                    // Assigns a new map instead of mutating the old one.
                    viewModel._associatedClothingItems.value = updatedMap.toMap()
                }
            }
        }
    }
}
