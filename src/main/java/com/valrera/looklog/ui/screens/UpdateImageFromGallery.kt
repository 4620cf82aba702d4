/*
 * Same flow as the camera path, tagged as gallery: replace the image through the view model, then
 * bump the refresh counter or record the error.
 */
package com.valrera.looklog.ui.screens

import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

import com.valrera.looklog.data.repository.TimelineImageRepository
import com.valrera.looklog.viewmodels.TimelineViewModel

import java.util.UUID

/**
 * 从相册选择照片后，更新时间线图片资源。
 */
internal suspend fun updateImageFromGallery(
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
            TimelineImageRepository.TimelineImageSourceType.GALLERY
        )
        refreshTrigger.value += 1
        // The log shows the incremented value; starting from 0, the first success logs 1.
        Log.d("TimelineDetail", "图片更新完成，触发界面刷新: ${refreshTrigger.value}")
    } catch (e: Exception) {
        Log.e("TimelineDetail", "更新图片失败", e)
        // A failure leaves refreshTrigger unchanged; a null exception message appears as the text
        // null in the string.
        hasError.value = true
        errorMessage.value = "更新图片失败: ${e.message}"
    }
}
