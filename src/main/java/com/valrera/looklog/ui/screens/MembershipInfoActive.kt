package com.valrera.looklog.ui.screens

import com.valrera.looklog.viewmodels.MembershipInfo

// MembershipDestinationAction and SettingsColumnContent call isActive as a function.
fun MembershipInfo.isActive(): Boolean = isActive
