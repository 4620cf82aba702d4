/*
 * Hands a camera photo's Uri to the view model to replace one timeline image, then bumps a shared
 * counter so observers refresh, or records the failure in caller-owned states.
 */
package com.valrera.looklog.ui.screens

import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

import com.valrera.looklog.data.repository.TimelineImageRepository
import com.valrera.looklog.viewmodels.TimelineViewModel

import java.util.UUID

/**
 * 相机拍照后，更新当前时间线图片资源。
 */
internal suspend fun updateImageFromCamera(
    timelineViewModel: TimelineViewModel,
    imageId: UUID,
    uri: Uri,
    refreshTrigger: MutableState<Int>,
    hasError: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    try {
        timelineViewModel.updateTimelineImage(
            imageId,
            uri,
            TimelineImageRepository.TimelineImageSourceType.CAMERA
        )
        // Reached only when the update returns without throwing, so observers recompose only after
        // a successful replacement.
        refreshTrigger.value += 1
        Log.d("TimelineDetail", "相机照片更新完成")
    } catch (e: Exception) {
        Log.e("TimelineDetail", "拍照更新失败", e)
        hasError.value = true
        errorMessage.value = "更新图片失败: ${e.message}"
    }
}
