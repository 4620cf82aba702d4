/*
 * Writes a debug log line saying whether a timeline image's file exists; the caller supplies that
 * result.
 */
package com.valrera.looklog.ui.screens

import android.util.Log
import com.valrera.looklog.data.repository.TimelineImageRepository

/**
 * 记录图片文件存在性的工具函数
 */
internal suspend fun logImageFileExists(
  timelineImage: TimelineImageRepository.TimelineImage,
  exists: Boolean) {
    Log.d("AssociatedTimelineItem",
      "图片文件 ${timelineImage.imagePath} 存在: $exists")
}
