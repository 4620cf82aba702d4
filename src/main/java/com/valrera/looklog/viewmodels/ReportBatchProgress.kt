/*
 * Stores and forwards one-based progress; index 0 of 5 reports (1, 5).
 */
package com.valrera.looklog.viewmodels

/**
 * 报告单个项目处理进度
 */
fun ClosetViewModel.reportBatchProgress(index: Int, totalImages: Int, onProgress: (Int, Int) -> Unit) {
    _batchProcessingProgress.value = index + 1
    onProgress(index + 1, totalImages)
}
