/*
 * Wraps a NavController so that invoking the instance pops the top back stack entry.
 */
package com.valrera.looklog.ui.screens

import androidx.navigation.NavController

private class MembershipScreenPopBack(private val navController: NavController) {
    operator fun invoke() {
        navController.popBackStack()
    }
}
