/*
 * Fixed set of app destinations, each pairing a route string with a display title and an icon.
 */
package com.valrera.looklog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInbox
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings

/**
 * icon is typed Any because Wardrobe passes an Int drawable resource while the others pass
 * Material ImageVectors, so drawing code must branch on its type.
 */
sealed class Screen(val route: String, val title: String, val icon: Any) {
    // 衣橱
    object Wardrobe : Screen("wardrobe", "衣橱", R.drawable.wardrobe_75)

    // 试衣间
    object FittingRoom : Screen("fittingroom", "试衣间", Icons.Default.Person)

    // 时间线
    object Timeline : Screen("timeline", "时间线", Icons.Default.DateRange)

    // 断舍离
    object DiscardedClothes : Screen("discarded_clothes", "断舍离衣物", Icons.Default.AllInbox)

    // 设置
    object Settings : Screen("settings", "设置", Icons.Default.Settings)
}
