/*
 * Callback object that navigates to "tag_group_management"; as a () -> Unit it fits any
 * no-argument handler.
 */
package com.valrera.looklog

import androidx.navigation.NavHostController

class OpenTagGroupManagement(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("tag_group_management")
    }
}
