/*
 * Wraps the membership view model's fetchPricePlans call as a no-argument callback.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.viewmodels.MembershipViewModel

class FetchPricePlansAction(private val membershipViewModel: MembershipViewModel) : () -> Unit {
    override fun invoke() {
        membershipViewModel.fetchPricePlans()
    }
}
