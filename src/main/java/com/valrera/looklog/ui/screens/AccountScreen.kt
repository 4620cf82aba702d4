package com.valrera.looklog.ui.screens

import android.app.Application
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valrera.looklog.viewmodels.ViewModelProvider

// "去升级" and "去验证/绑定" on the membership card lead to the membership purchase page.
const val BASIC_INFO_ROUTE = "membership"

/**
 * 个人页面：账号、会员卡片和退出登录。
 */
@Composable
fun AccountScreen(navController: NavController, context: Context = LocalContext.current) {
    val app = context.applicationContext as Application
    val accountViewModel = remember { ViewModelProvider.getAccountViewModel(app) }
    val membershipViewModel = remember { ViewModelProvider.getMembershipViewModel(app) }
    val membershipInfo = membershipViewModel.membershipInfo.collectAsState()
    val syncStatus = membershipViewModel.syncStatus.collectAsState()
    val membershipCard = AccountMembershipCardContent(membershipInfo, accountViewModel.currentUser, syncStatus, membershipViewModel, navController)
    Scaffold(topBar = { TopAppBar(title = { Text("账号") }, navigationIcon = { BackNavigationButton(navController) }) }) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp)) {
            Text(accountViewModel.currentUser.value?.email ?: "未登录", style = MaterialTheme.typography.titleLarge)
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp)) { with(membershipCard) { Content() } }
            if (accountViewModel.currentUser.value != null) {
                OutlinedButton(
                    onClick = {
                        accountViewModel.logout()
                        navController.popBackStack()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("退出登录") }
            }
        }
    }
}
