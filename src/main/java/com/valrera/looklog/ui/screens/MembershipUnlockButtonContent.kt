/*
 * Fills the membership unlock button's row with one of two contents, chosen by a processing flag
 * held in shared state. While a purchase runs it shows a small white spinner, and otherwise a bold
 * title label.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The flag is held in a MutableState passed in from outside, so whoever owns that state can switch
 * this content.
 */
class MembershipUnlockButtonContent(private val isProcessingPurchase: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading value during composition subscribes to the state, so a change to the flag
        // recomposes this content and swaps the spinner and the label.
        if (isProcessingPurchase.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = "解锁会员",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
