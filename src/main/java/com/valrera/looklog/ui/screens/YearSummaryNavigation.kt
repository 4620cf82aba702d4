/*
 * Callback that navigates to the year_summary route and does nothing when the NavController is
 * null.
 */
package com.valrera.looklog.ui.screens

import androidx.navigation.NavController

internal class YearSummaryNavigation(
    private val navController: NavController?
) : () -> Unit {
    override fun invoke() {
        navController?.navigate("year_summary")
    }
}
