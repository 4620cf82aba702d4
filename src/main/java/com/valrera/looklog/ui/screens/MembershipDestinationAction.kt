/*
 * Callback that chooses a membership route from the membership state each time it runs.
 */
package com.valrera.looklog.ui.screens

import android.util.Log

import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.valrera.looklog.viewmodels.MembershipInfo

internal class MembershipDestinationAction(
    private val navController: NavController?,
    private val membershipInfo: State<MembershipInfo>
) : () -> Unit {
    override fun invoke() {
        // The state is read when the callback runs, not when it is built, so active members go to
        // membership_status and everyone else to membership; with a null controller it only logs.
        if (membershipInfo.value.isActive()) {
            Log.d("Navigation", "用户已是会员，导航到会员状态页面")
            navController?.navigate("membership_status")
        } else {
            Log.d("Navigation", "用户不是会员，导航到会员购买页面")
            navController?.navigate("membership")
        }
    }
}
