/*
 * Display data for one purchasable plan: text prices, unit, optional original price and badge.
 */
package com.valrera.looklog.viewmodels

data class PricePlan(
    val id: String,
    val title: String,
    val price: String,
    val originalPrice: String?,
    val unit: String,
    val badge: String?,
    val description: String,
    val isDiscounted: Boolean
)
