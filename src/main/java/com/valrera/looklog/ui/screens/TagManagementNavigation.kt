/*
 * Callback that navigates to the tag_management route and does nothing when the NavController is
 * null.
 */
package com.valrera.looklog.ui.screens

import androidx.navigation.NavController

internal class TagManagementNavigation(
    private val navController: NavController?
) : () -> Unit {
    override fun invoke() {
        navController?.navigate("tag_management")
    }
}
