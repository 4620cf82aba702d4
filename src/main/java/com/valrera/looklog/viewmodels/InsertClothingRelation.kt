package com.valrera.looklog.viewmodels

import android.util.Log
import com.valrera.looklog.data.entities.TimelineClothingRelation
import java.util.UUID
import kotlinx.coroutines.CancellationException

/**
 * 辅助函数：插入衣物与时间轴图片的关联，并添加详细日志
 */
internal suspend fun TimelineViewModel.insertClothingRelation(timelineImageId: UUID, clothingItemId: UUID) {
    // Any exception from the insert, except cancellation, is logged and swallowed, so callers get no
    // failure signal.
    try {
        // 创建关联实体
        val relation = TimelineClothingRelation(
            timelineImageId = timelineImageId,
            clothingItemId = clothingItemId
        )
        
        // 详细日志，记录关联信息
        Log.d("TimelineViewModel", "开始插入关联: $timelineImageId - $clothingItemId")
        
        // 插入关联
        relationDao.insert(relation)
        
        Log.d("TimelineViewModel", "关联插入完成")
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Logs the failure with its stack trace.
        Log.e("TimelineViewModel", "关联插入失败", e)
    }
}

/**
 * 将服饰与时间轴图片关联（associateClothingWithTimelineImage 调用）
 */
internal suspend fun associateClothing(timelineImageId: UUID, clothingItemId: UUID, vm: TimelineViewModel) =
    vm.insertClothingRelation(timelineImageId, clothingItemId)
