/*
 * Text-change callback that stores each new value in the tag name state.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

private fun tagNameChangeAction(tagName: MutableState<String>): (String) -> Unit = { 
    tagName.value = it
}
