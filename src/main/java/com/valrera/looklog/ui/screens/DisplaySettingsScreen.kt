/*
 * Lets the user pick which details clothing cards show, through seven switches, each backed by its
 * own remembered Boolean state. While the screen is shown, a flow built from the app's DataStore
 * data and those states is collected. Each switch change updates its state and hands the new value
 * to a save helper, along with the coroutine scope and context. The top bar offers back navigation
 * and a reset action that receives all seven states.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/** 显示设置：衣橱卡片上显示哪些信息。 */
@Composable
fun DisplaySettingsScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These starting values are only what the switches show before anything else writes to the
    // states.
    val showCategory = remember { mutableStateOf(false) }
    val showCostPerWear = remember { mutableStateOf(true) }
    val showSeasonStatus = remember { mutableStateOf(true) }
    val showWearCount = remember { mutableStateOf(true) }
    val showPrice = remember { mutableStateOf(true) }
    val showNote = remember { mutableStateOf(false) }
    val showPurchaseDate = remember { mutableStateOf(false) }

    // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
    // when it leaves; recompositions do not restart it.
    LaunchedEffect(Unit) {
        DisplaySettingsMappedFlow(
            context.dataStore.data, showCategory, showCostPerWear, showSeasonStatus, showWearCount, showPrice, showNote, showPurchaseDate
        ).collect(DisplaySettingsNoopCollector)
    }

    // The reset action is handed the same seven states, plus the scope and context that the rows
    // use.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("显示设置") },
                navigationIcon = { NavBackIcon(navController)() },
                actions = {
                    TextButton(onClick = ResetDisplaySettings(
                        showCategory, showCostPerWear, showSeasonStatus, showWearCount, showPrice, showNote, showPurchaseDate, scope, context
                    )) { Text("恢复默认") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            Text(
                "选择衣橱卡片上显示的信息",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp)
            )
            // Each row pairs a label and a state with a handler built from that same state, scope
            // and context; the handler, not the row, changes the value.
            DisplaySettingRow("显示分类", showCategory, SaveCategoryToggle(showCategory, scope, context))
            DisplaySettingRow("显示每次穿着成本", showCostPerWear, SaveCostPerWearToggle(showCostPerWear, scope, context))
            DisplaySettingRow("显示当季状态", showSeasonStatus) {
                // The state is set before the save call so the switch flips at once, whatever the
                // save then does. This row does inline what the other rows leave to their toggle
                // classes.
                showSeasonStatus.value = it
                saveDisplaySettings(scope, context, SHOW_SEASON_STATUS_KEY, it)
            }
            DisplaySettingRow("显示穿着次数", showWearCount, SaveWearCountToggle(showWearCount, scope, context))
            DisplaySettingRow("显示价格", showPrice, SavePriceToggle(showPrice, scope, context))
            DisplaySettingRow("显示备注", showNote, SaveNoteToggle(showNote, scope, context))
            DisplaySettingRow("显示购买日期", showPurchaseDate, SavePurchaseDateToggle(showPurchaseDate, scope, context))
        }
    }
}

@Composable
private fun DisplaySettingRow(title: String, state: MutableState<Boolean>, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is the toggle target. toggleable passes the negation of state.value to
    // onCheckedChange, so tapping a row whose switch is on passes false. Role.Switch gives
    // accessibility services switch semantics.
    Row(
        Modifier.fillMaxWidth()
            .toggleable(value = state.value, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // With onCheckedChange null the Switch only displays the value and takes no taps itself,
        // so the row's toggleable is the single handler for a tap.
        Switch(checked = state.value, onCheckedChange = null)
    }
}
