/*
 * Adds or removes one image-clothing link through TimelineViewModel, mirrors the change in
 * associatedClothingIds, waits 100 ms, then adjusts the wear count through ClosetViewModel. Any
 * exception from these steps is caught and surfaced through hasError and errorMessage.
 */
package com.valrera.looklog.ui.screens

import android.util.Log

import androidx.compose.runtime.MutableState

import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.TimelineViewModel

import java.util.UUID

// 添加或移除衣物关联，并同步本地状态与穿着次数
internal suspend fun updateClothingAssociation(
    isSelected: Boolean,
    clothingItem: ClothingItem,
    timelineViewModel: TimelineViewModel,
    imageId: UUID,
    associatedClothingIds: MutableState<List<UUID>>,
    closetViewModel: ClosetViewModel,
    hasError: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    try {
        // Steps run in order, so if a later step throws, earlier ones stay applied; for example,
        // the new id remains in local state when incrementWearCount fails.
        if (isSelected) {
            Log.d("TimelineDetail", "开始添加关联: ${clothingItem.id}")
            
            timelineViewModel.associateClothingWithTimelineImage(imageId, clothingItem.id)
            
            // 添加关联后直接验证
            Log.d("TimelineDetail", "添加关联后直接查询验证")
            timelineViewModel.verifyAssociation(imageId, clothingItem.id)
            
            // 立即更新本地状态
            val newIds = associatedClothingIds.value + clothingItem.id
            // This is a plain list append: an id already present gets a second copy, while the
            // removal filter below drops every copy.
            Log.d("TimelineDetail", "立即更新IDs: $newIds")
            associatedClothingIds.value = newIds
            
            // 等待一小段时间
            kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable) { kotlinx.coroutines.delay(100) }
            // 增加穿着次数
            closetViewModel.incrementWearCount(clothingItem.id)
        } else {
            Log.d("TimelineDetail", "移除关联: ${clothingItem.id}")
            
            timelineViewModel.removeClothingAssociation(imageId, clothingItem.id)
            
            // 立即更新本地状态
            val newIds = associatedClothingIds.value.filter { it != clothingItem.id }
            Log.d("TimelineDetail", "立即更新IDs: $newIds")
            associatedClothingIds.value = newIds
            
            // 等待一小段时间
            kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable) { kotlinx.coroutines.delay(100) }
            // 减少穿着次数
            if (clothingItem.wearCount > 0) {
                // The guard uses the passed item's wearCount, not a fresh value: with wearCount 0
                // the decrement is skipped.
                closetViewModel.decrementWearCount(clothingItem.id)
            }
        }
    } catch (e: Exception) {
        Log.e("TimelineDetail", "操作关联衣物错误", e)
        hasError.value = true
        // If e.message is null, the template inserts the text null after the prefix.
        errorMessage.value = "操作失败: ${e.message}"
    }
}
