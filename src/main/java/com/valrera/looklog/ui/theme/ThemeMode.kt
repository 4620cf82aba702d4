package com.valrera.looklog.ui.theme

// 浅色 / 深色 / 跟随系统
enum class ThemeMode {
    LIGHT, DARK, SYSTEM
}
