/*
 * Exposes popBackStack as a no-argument callback that returns to the previous destination.
 */
package com.valrera.looklog.ui.screens

import androidx.navigation.NavController

class NavigateBackAction(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
