/*
 * Stores a plan's id in shared state as the current selection; the purchase callback looks plans
 * up by this id.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState

import com.valrera.looklog.viewmodels.PricePlan

class SelectPlanAction(private val plan: PricePlan, private val selectedPlan: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedPlan.value = plan.id
    }
}
