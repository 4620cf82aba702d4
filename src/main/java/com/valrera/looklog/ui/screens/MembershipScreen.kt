/*
 * Shows the membership view model's price plans as selectable cards with a purchase button, and
 * runs payment through processPurchase. The selected plan is kept as its id string, with empty
 * meaning none; the button needs a selection and no purchase in progress. The purchase action gets
 * the current user, the prompt flag and the processing flag. An account prompt dialog is drawn
 * over the page whenever the prompt flag is true. A paid purchase activates membership for a month
 * count taken from the plan's unit, then navigates to settings.
 */
package com.valrera.looklog.ui.screens

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valrera.looklog.billing.Billing
import com.valrera.looklog.viewmodels.MembershipViewModel
import com.valrera.looklog.viewmodels.PricePlan
import com.valrera.looklog.viewmodels.UserInfo
import com.valrera.looklog.viewmodels.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 会员购买：价格方案来自服务器（失败时用缓存），选择方案后"解锁会员"；未登录时提示注册。
 */
@Composable
fun MembershipScreen(navController: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as Application
    val membershipViewModel = remember { ViewModelProvider.getMembershipViewModel(app) }
    val accountViewModel = remember { ViewModelProvider.getAccountViewModel(app) }
    val pricePlans = membershipViewModel.pricePlans.collectAsState()
    val loadingState = membershipViewModel.pricePlansLoadingState.collectAsState()
    // rememberSaveable keeps the chosen id across configuration changes and process recreation,
    // while the prompt and processing flags reset to false.
    val selectedPlan = rememberSaveable { mutableStateOf("") }
    val showAccountPrompt = remember { mutableStateOf(false) }
    val isProcessingPurchase = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Remembered once and handed the state object itself rather than a snapshot of its value.
    val unlockButtonContent = remember { MembershipUnlockButtonContent(isProcessingPurchase) }
    Scaffold(topBar = { TopAppBar(title = { Text("会员") }, navigationIcon = { MembershipScreenBackButton(navController).Content() }) }) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // An empty plan list shows a retry button only when loading reported Error. Any other
            // state, including a load still running, shows a spinner. Once plans exist, neither
            // appears.
            if (pricePlans.value.isEmpty()) {
                if (loadingState.value == MembershipViewModel.LoadingState.Error) {
                    Text("价格方案加载失败", color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = FetchPricePlansAction(membershipViewModel)) { Text("重试") }
                } else {
                    CircularProgressIndicator()
                }
            }
            // Plans are matched to the selection by id; the selected card gets a two-dp primary
            // border and the others get none.
            pricePlans.value.forEach { plan ->
                val selected = selectedPlan.value == plan.id
                Card(
                    onClick = SelectPlanAction(plan, selectedPlan),
                    border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(plan.title, style = MaterialTheme.typography.titleMedium)
                            plan.badge?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Price and unit are printed as given; for example, price 30 with unit
                            // 月 reads ¥30 / 月.
                            Text("¥${plan.price} / ${plan.unit}", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
                            // The struck-through original price appears only when the plan is
                            // marked discounted and also has an original price.
                            if (plan.isDiscounted) plan.originalPrice?.let { Text("¥$it", textDecoration = TextDecoration.LineThrough) }
                        }
                        Text(plan.description, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // PurchaseAction receives the state holders rather than their current values, together
            // with the navigator and scope it needs to start a purchase.
            Button(
                onClick = PurchaseAction(context, coroutineScope, navController, accountViewModel.currentUser, showAccountPrompt, pricePlans, selectedPlan, isProcessingPurchase),
                enabled = !isProcessingPurchase.value && selectedPlan.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth()
            ) { with(unlockButtonContent) { invoke() } }
        }
    }
    // Dismissing and cancelling both clear the flag. The register button hands the flag and the
    // navigator to MembershipScreenRegisterAction.
    if (showAccountPrompt.value) {
        AlertDialog(
            onDismissRequest = { showAccountPrompt.value = false },
            title = { Text("需要账号") },
            text = { Text("购买会员前请先注册账号，以便在其他设备上恢复会员。") },
            confirmButton = { TextButton(onClick = { MembershipScreenRegisterAction(navController, showAccountPrompt)() }) { Text("去注册") } },
            dismissButton = { TextButton(onClick = { showAccountPrompt.value = false }) { Text("取消") } }
        )
    }
}

/**
 * Pays for [plan] through billing; only a paid purchase activates membership (saved to the server under
 * the account), then goes back to settings. An unpaid one leaves membership as it was.
 */
fun processPurchase(
    plan: PricePlan,
    isProcessing: Boolean,
    setProcessing: (Boolean) -> Unit,
    user: UserInfo,
    context: Context,
    coroutineScope: CoroutineScope,
    navController: NavController
) {
    // Returning early while a purchase is running stops a second tap from starting another
    // payment. The flag is raised before the coroutine launches, so the guard holds from this call
    // on.
    if (isProcessing) return
    setProcessing(true)
    coroutineScope.launch(Dispatchers.Main) {
        val paid = Billing.pay(plan, user)
        // The flag is cleared whether or not the payment went through, which re-enables the button
        // before activation or the failure toast.
        setProcessing(false)
        if (paid) {
            // Only the units 月 and 年 map to a length: a plan per 年 activates 12 months, and any
            // other unit passes 0 months to activateMembership.
            val months = when (plan.unit) { "月" -> 1; "年" -> 12; else -> 0 }
            ViewModelProvider.getMembershipViewModel(context.applicationContext as Application).activateMembership(plan.id, months, syncToServer = true)
            Toast.makeText(context, "会员已开通", Toast.LENGTH_SHORT).show()
            // Settings is opened only after activation is requested and the toast is shown; the
            // navigation options come from ProcessPurchaseNavOptions.
            navController.navigate("settings", ProcessPurchaseNavOptions)
        } else {
            // An unpaid result leaves membership untouched, and no navigation happens, so the user
            // stays on this screen.
            Toast.makeText(context, "支付未完成，会员未开通", Toast.LENGTH_SHORT).show()
        }
    }
}
