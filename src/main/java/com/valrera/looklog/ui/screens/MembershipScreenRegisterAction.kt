/*
 * Invoking the action first hides the account prompt by clearing the shared MutableState, then
 * navigates to the "register" route.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class MembershipScreenRegisterAction(
    private val navController: NavController,
    private val showAccountPrompt: MutableState<Boolean>
) {
    operator fun invoke() {
        showAccountPrompt.value = false
        navController.navigate("register")
    }
}
