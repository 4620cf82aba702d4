/*
 * Membership status; by default inactive, not permanent, with no expiry and a start date of today.
 */
package com.valrera.looklog.viewmodels

import java.time.LocalDate

data class MembershipInfo(
    val isActive: Boolean = false,
    val isPermanent: Boolean = false,
    val expiryDate: LocalDate? = null,
    val memberSince: LocalDate = LocalDate.now()
)
