/*
 * Sets batch progress to index plus one, so index 2 reports 3.
 */
package com.valrera.looklog.viewmodels

/**
 * 推进到指定索引的进度
 */
fun ClosetViewModel.advanceBatchProgress(index: Int) {
    _batchProcessingProgress.value = index + 1
}
