/*
 * Sets import index and progress to the same raw index, unlike advance's plus one.
 */
package com.valrera.looklog.viewmodels

// 设置批量导入索引
fun ClosetViewModel.setBatchImportIndex(index: Int) {
    // 同时更新两个索引，保持一致性
    setCurrentImportIndex(index)
    _batchProcessingProgress.value = index
}
