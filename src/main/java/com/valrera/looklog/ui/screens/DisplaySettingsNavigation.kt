/*
 * Callback that navigates to the display_settings route and does nothing when the NavController is
 * null.
 */
package com.valrera.looklog.ui.screens

import androidx.navigation.NavController

internal class DisplaySettingsNavigation(
    private val navController: NavController?
) : () -> Unit {
    override fun invoke() {
        navController?.navigate("display_settings")
    }
}
