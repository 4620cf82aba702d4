/*
 * Callback that navigates to the discarded_clothes route and does nothing when the NavController
 * is null.
 */
package com.valrera.looklog.ui.screens

import androidx.navigation.NavController

internal class DiscardedClothesNavigation(
    private val navController: NavController?
) : () -> Unit {
    override fun invoke() {
        navController?.navigate("discarded_clothes")
    }
}
