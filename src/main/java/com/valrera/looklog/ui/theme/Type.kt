package com.valrera.looklog.ui.theme

import androidx.compose.material3.Typography

// Material 3 的默认字体层级
val Typography = Typography()
