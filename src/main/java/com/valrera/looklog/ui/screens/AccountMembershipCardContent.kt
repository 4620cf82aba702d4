/*
 * Renders the membership card of an account screen from three observed State values and picks one
 * of three layouts. An inactive membership shows an upgrade button. An active membership with no
 * user shows a device-only notice and a bind button. An active membership with a user shows the
 * sync status. Reading each .value inside the composable makes Compose recompose when
 * membershipInfo, userInfo or syncStatus changes. The only outgoing calls are
 * syncMembershipWithUser() from the sync button and navController.navigate from the other two
 * buttons.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.valrera.looklog.viewmodels.MembershipInfo
import com.valrera.looklog.viewmodels.MembershipViewModel
import com.valrera.looklog.viewmodels.UserInfo

import java.time.format.DateTimeFormatter

/**
 * Holds only references to the states and collaborators and keeps no state of its own, so each
 * Content call draws on the current values.
 */
internal class AccountMembershipCardContent(
    private val membershipInfo: State<MembershipInfo>,
    private val userInfo: State<UserInfo?>,
    private val syncStatus: State<MembershipViewModel.SyncStatus>,
    private val membershipViewModel: MembershipViewModel,
    private val navController: NavController
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("会员信息", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
            Divider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("会员状态")
                val status = membershipInfo.value
                // isPermanent is checked before expiryDate, so a permanent member never shows a
                // date, and an inactive membership shows 非会员 whatever isPermanent holds; for
                // example, an active, non-permanent status with a null expiryDate gives "有效期至 未知".
                val expiryText = if (status.isActive) {
                    if (status.isPermanent) {
                        "永久会员"
                    } else {
                        "有效期至 ${status.expiryDate?.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")) ?: "未知"}"
                    }
                } else {
                    "非会员"
                }
                Text(expiryText)
            }
            if (membershipInfo.value.isActive) {
                // With no user there is nothing to sync against, so instead of a sync status the
                // card tells the user the data lives only on this device.
                if (userInfo.value != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("同步状态")
                    val status = syncStatus.value
                    // Only Success and Syncing get their own rows; any other SyncStatus value
                    // falls to else and shows the sync-now button.
                    when (status) {
                        MembershipViewModel.SyncStatus.Success -> {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // The fixed Color.Green tint does not follow the MaterialTheme
                                // colours used for the title.
                                Icon(
                                    imageVector = Icons.Default.CheckCircle,
                                    contentDescription = "已同步",
                                    modifier = Modifier.size(16.dp),
                                    tint = Color.Green
                                )
                                androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(4.dp))
                                Text("已同步")
                            }
                        }
                        MembershipViewModel.SyncStatus.Syncing -> {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // The spinner is indeterminate and sized to 16dp, like the Success
                                // icon.
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp
                                )
                                androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(4.dp))
                                Text("同步中...")
                            }
                        }
                        else -> {
                            TextButton(
                                onClick = { membershipViewModel.syncMembershipWithUser() }
                            ) {
                                Text("立即同步")
                            }
                        }
                    }
                    }
                } else {
                    Text("您的会员信息目前只保存在本设备上", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                    // Leads to BASIC_INFO_ROUTE, the same destination as the upgrade button below.
                    Button(onClick = { navController.navigate(BASIC_INFO_ROUTE) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("去验证/绑定") }
                }
            }else{
                // An inactive membership skips the sync rows entirely and offers only this button.
                Button(onClick = { navController.navigate(BASIC_INFO_ROUTE) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("去升级") }
            }
        }
    }
}
