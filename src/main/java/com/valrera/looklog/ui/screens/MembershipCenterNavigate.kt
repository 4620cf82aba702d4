/*
 * Wraps a NavController so that invoking the instance navigates to the "membership" route.
 */
package com.valrera.looklog.ui.screens

import androidx.navigation.NavController

private class MembershipCenterNavigate(private val navController: NavController) {
    operator fun invoke() {
        navController.navigate("membership")
    }
}
