package com.valrera.looklog.ui.components

/**
 * 图片迁移进度
 */
data class MigrationProgress(
    val step: MigrationStep,
    val current: Int,
    val total: Int,
    val message: String = ""
)
