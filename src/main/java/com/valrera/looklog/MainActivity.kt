/*
 * Initializes the theme manager with this activity before anything is composed, then sets the
 * navigation composable as the window's content.
 */
package com.valrera.looklog

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.valrera.looklog.ui.theme.ThemeManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化主题管理器
        ThemeManager.initialize(this)
        
        setContent {
            LookLogNavigation()
        }
    }
}
