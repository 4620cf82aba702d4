/*
 * Back callback that pops one entry off the stored controller's back stack when invoked.
 */
package com.valrera.looklog

import androidx.navigation.NavHostController

class TagGroupManagementBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
