/*
 * No-argument callback that pops one entry off the given NavController's back stack.
 */
package com.valrera.looklog.ui.screens

import androidx.navigation.NavController

class PopBackStackAction(
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        popBack()
    }

    private fun popBack() {
        navController.popBackStack()
    }
}
