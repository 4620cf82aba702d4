/*
 * Click handler that opens the account screen when a user is signed in, and the login screen
 * otherwise.
 */
package com.valrera.looklog.ui.screens

import androidx.navigation.NavController
import com.valrera.looklog.viewmodels.AccountViewModel

internal class AccountNavigationAction(
    private val accountViewModel: AccountViewModel,
    private val navController: NavController?
) : () -> Unit {
    override fun invoke() {
        if (accountViewModel.currentUser.value != null) {
            // With a null controller, neither branch navigates.
            navController?.navigate("account")
        } else {
            navController?.navigate("login")
        }
    }
}
