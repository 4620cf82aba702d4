/*
 * Ends a batch: clears pending images, zeroes flag and progress, then reports the count.
 */
package com.valrera.looklog.viewmodels

/**
 * 完成批量处理
 */
fun ClosetViewModel.finishBatchProcessing(processedCount: Int, onComplete: (Int) -> Unit) {
    clearPendingImages()
    _isBatchProcessing.value = false
    _batchProcessingProgress.value = 0
    onComplete(processedCount)
}
