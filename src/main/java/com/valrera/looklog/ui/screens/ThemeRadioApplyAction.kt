/*
 * Click action for one theme radio button that, when invoked, passes its stored modes, context and
 * sheet flag to applyTheme.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valrera.looklog.ui.theme.ThemeMode

/**
 * Same behavior as ThemeApplyAction: the captured values go to applyTheme unchanged.
 */
class ThemeRadioApplyAction(
    private val mode: com.valrera.looklog.ui.theme.ThemeMode,
    private val currentMode: com.valrera.looklog.ui.theme.ThemeMode,
    private val context: Context,
    private val showThemeSheet: MutableState<Boolean>
) : () -> Unit {
    /**
     * The argument order differs from the constructor's: currentMode goes first and mode goes
     * last.
     */
    override fun invoke() {
        applyTheme(currentMode, context, showThemeSheet, mode)
    }
}
