/*
 * Wraps an upstream flow of timeline image ID lists as a flow of timeline image lists, doing no
 * work until it is collected.
 */
package com.valrera.looklog.viewmodels

import com.valrera.looklog.data.repository.TimelineImageRepository
import java.util.UUID

/**
 * Flow 实现，用于获取单个衣物关联的时间轴图片
 */
internal class ClothingTimelineImagesFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<List<UUID>>,
    private val clothingId: UUID,
    private val viewModel: TimelineViewModel
) : kotlinx.coroutines.flow.Flow<List<TimelineImageRepository.TimelineImage>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<TimelineImageRepository.TimelineImage>>) {
        // Each collect call wraps its own collector in a new mapper and collects upstream again.
        upstream.collect(ClothingImageMapCollector(collector, clothingId, viewModel))
    }
}
