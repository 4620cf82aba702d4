package com.valrera.looklog.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.valrera.looklog.model.Season

// 季节显示信息
data class SeasonDisplayInfo(
    val name: String,
    val icon: ImageVector,
    val seasonEnum: Season
)
