/*
 * Defines the app palette as top-level Compose colors: a green scale, green-tinted grays, an amber
 * accent and text grays, then alias names that point back to those base values. Theme.kt builds
 * both color schemes from these aliases, so changing a base value changes every alias bound to it.
 */
package com.valrera.looklog.ui.theme

import androidx.compose.ui.graphics.Color

// 基础绿色系
val Green500 = Color(0xFF34C76A)  // 品牌绿：主色
val Green200 = Color(0xFFA5D6A7)
val Green700 = Color(0xFF388E3C)
val Green900 = Color(0xFF1B5E20)

// 基础灰色
val GreenGray200 = Color(0xFFE8F5E9)
val GreenGray400 = Color(0xFFC8E6C9)
val GreenGray600 = Color(0xFF81C784)

// 辅助色
val Amber500 = Color(0xFFFFC107)  // 琥珀黄

// 灰色/白色
val White = Color(0xFFFFFFFF)
val WhiteGreen = Color(0xFFF1F8E9)
// 文字色
val TextPrimary = Color(0xFF212121)  // 主文本（深灰）
val TextSecondary = Color(0xFF757575)  // 次文本（中灰）
val TextHint = Color(0xFFBDBDBD)    // 提示文本：占位符/灰色图标
val Purple80 = Green200
val PurpleGrey80 = GreenGray200
val Pink80 = Green700

val Purple40 = Green500
val PurpleGrey40 = Green700
val Pink40 = Green900

// 配色别名
val MintGreen = Green500
val LightMintGreen = Green200
val DarkMintGreen = Green700
val MintGreenDark = Green700
val MintGreenLight = GreenGray200
val MintGreenMuted = Green900
/**
 * These resolve through two alias hops, so DarkGrey is Green700, LightGrey is GreenGray200 and
 * CharcoalGrey is Green900.
 */
val DarkGrey = MintGreenDark
val LightGrey = MintGreenLight
val CharcoalGrey = MintGreenMuted

// 标签选择器用色
val PrimaryBlue = MintGreen
val OnSurfaceVariant = TextSecondary
