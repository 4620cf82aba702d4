/*
 * Cancels a batch without processing anything: clears its state and reports zero items done.
 */
package com.valrera.looklog.viewmodels

/**
 * 重置批量处理状态
 */
fun ClosetViewModel.resetBatchProcessing(onComplete: (Int) -> Unit) {
    _isBatchProcessing.value = false
    _batchProcessingProgress.value = 0
    onComplete(0)
}
