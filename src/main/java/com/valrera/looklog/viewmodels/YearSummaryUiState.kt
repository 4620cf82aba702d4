/*
 * Holds the figures one screen shows for a single year's summary, from the items acquired and
 * money spent to the most worn, best-value and least-used items.
 */
package com.valrera.looklog.viewmodels

import com.valrera.looklog.model.ClothingItem

/**
 * Because monthlyAcquiredCounts is an IntArray, the generated equals and hashCode compare that
 * field by reference, not by its contents.
 */
data class YearSummaryUiState(
    val year: Int,
    val isLoading: Boolean,
    val acquiredThisYear: List<ClothingItem>,
    val acquiredCount: Int,
    val totalSpent: Double,
    val monthlyAcquiredCounts: IntArray,
    val mostWornThisYear: ClothingItem?,
    val mostWornCount: Int,
    val bestValueThisYear: ClothingItem?,
    val bestValueCostPerWear: Double?,
    val mostWornThisYearTopItems: List<ClothingItem> = emptyList(),
    val leastUsedThisYearBottomItems: List<ClothingItem> = emptyList()
)
