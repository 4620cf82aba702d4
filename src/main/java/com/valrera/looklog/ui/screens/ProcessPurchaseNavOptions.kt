package com.valrera.looklog.ui.screens

import androidx.navigation.NavOptionsBuilder

// Navigation options used after a purchase: pops the back stack up to the settings route.
internal object ProcessPurchaseNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Back stack is popped to "settings"; popUpToNotInclusive keeps settings itself.
        navigate.popUpTo("settings", popUpToNotInclusive)
    }
}
