/*
 * Draws the membership card for two screens that differ only in their title and back icon. The
 * shared body reads the membership info flow. It turns the expiry date into display text and a day
 * count, and hands both to a card content object shown in a scrolling column.
 */
package com.valrera.looklog.ui.screens

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.valrera.looklog.viewmodels.ViewModelProvider
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * 会员中心：会员套餐卡片；会员则显示到期日期和剩余天数。
 */
@Composable
fun MembershipCenterScreen(navController: NavController) {
    MembershipCardScreen("会员中心") { BackNavigationButton(navController) }
}

/**
 * 会员状态：与会员中心相同的卡片，返回时回到设置。
 */
@Composable
fun MembershipStatusScreen(navController: NavController) {
    MembershipCardScreen("会员状态") { MembershipStatusIconContent(navController)() }
}

@Composable
private fun MembershipCardScreen(title: String, navigationIcon: @Composable () -> Unit) {
    val app = LocalContext.current.applicationContext as Application
    val membershipViewModel = remember { ViewModelProvider.getMembershipViewModel(app) }
    // collectAsState makes the card redraw whenever the membership info changes.
    val info by membershipViewModel.membershipInfo.collectAsState()
    // A null expiry date gives an empty date string and zero days. daysLeft counts whole days from
    // today: an expiry ten days ahead gives 10, one three days past gives -3, and today itself
    // gives 0. Both values are recomputed on each recomposition.
    val card = MembershipCenterCardContent(
        isMember = info.isActive,
        isPermanentMember = info.isPermanent,
        expireDate = info.expiryDate?.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")) ?: "",
        daysLeft = info.expiryDate?.let { ChronoUnit.DAYS.between(LocalDate.now(), it).toInt() } ?: 0
    )
    Scaffold(topBar = { TopAppBar(title = { Text(title) }, navigationIcon = navigationIcon) }) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            with(card) { Content() }
        }
    }
}
