/*
 * Runs the membership purchase as a no-argument callback. It reads the signed-in user, turns the
 * selected plan id into a plan, and hands both to processPurchase.
 */
package com.valrera.looklog.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.valrera.looklog.viewmodels.PricePlan
import com.valrera.looklog.viewmodels.UserInfo

import kotlinx.coroutines.CoroutineScope

class PurchaseAction(private val context: Context, private val coroutineScope: CoroutineScope, private val navController: NavController, private val currentUser: State<UserInfo?>, private val showAccountPrompt: MutableState<Boolean>, private val pricePlans: State<List<PricePlan>>, private val selectedPlan: MutableState<String>, private val isProcessingPurchase: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Without a signed-in user, ask for an account instead of purchasing
        val currentUser = this.currentUser.value ?: run {
            showAccountPrompt.value = true
            return
        }

        // If no loaded plan has the selected id, for example while the list is empty, the tap does
        // nothing.
        val selectedPlanObj = pricePlans.value.find { it.id == selectedPlan.value } ?: return

        processPurchase(
            selectedPlanObj,
            isProcessingPurchase.value,
            { isProcessingPurchase.value = it },
            currentUser,
            context,
            coroutineScope,
            navController
        )
    }
}
