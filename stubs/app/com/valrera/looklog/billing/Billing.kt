// Stand-in for a payment service: LookLog's code holds no billing SDK, and none is rebuilt here.
// It takes no payment and answers unpaid; only test code may set `paid`. No key, date or setting
// changes its answer.
package com.valrera.looklog.billing

import androidx.annotation.VisibleForTesting
import com.valrera.looklog.viewmodels.PricePlan
import com.valrera.looklog.viewmodels.UserInfo

object Billing {
    @VisibleForTesting
    var paid = false

    /** Asks for payment of [plan] by [user]; true only when paid. */
    suspend fun pay(plan: PricePlan, user: UserInfo): Boolean = paid
}
