/*
 * Builds a year-in-review summary of the closet for a selectable year. The selected year and the
 * repository's item list are combined, and each change starts a flow that first emits a loading
 * state. That flow then queries per-item wear counts for the year from timeline relations and
 * derives acquisitions, spending, monthly counts, the most worn item and the lowest cost per wear.
 * flatMapLatest cancels a computation still running when the year or the items change.
 * previousYear and nextYear move the selection, and nextYear never goes past the year read at
 * construction.
 */
package com.valrera.looklog.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.data.dao.TimelineClothingRelationDao
import com.valrera.looklog.data.repository.ClothingRepository
import com.valrera.looklog.model.ClothingItem
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

class YearSummaryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Read once when the view model is created, so it stays the same even if the app runs past New
     * Year. It is both the starting selection and the upper bound for nextYear.
     */
    private val currentYear = LocalDate.now().year
    private val selectedYear = MutableStateFlow(currentYear)

    private val relationDao: TimelineClothingRelationDao =
        AppDatabase.getDatabase(application).timelineClothingRelationDao()
    private val clothingRepository = AppDatabase.getDatabase(application).let { database ->
        ClothingRepository(
            database.clothingItemDao(),
            database.clothingTagRelationDao(),
            application.applicationContext
        )
    }

    /**
     * The list starts empty, so the first summary may be computed over no items before the
     * repository emits. WhileSubscribed(5000) keeps the upstream alive for five seconds after the
     * last collector leaves.
     */
    private val allClothingItems: StateFlow<List<ClothingItem>> =
        clothingRepository.allClothingItems.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    val uiState: StateFlow<YearSummaryUiState> =
        combine(selectedYear, allClothingItems) { year, items -> year to items }
            .flatMapLatest { (year, items) ->
                flow {
                    // Emitted before the suspending DAO query so the UI can show loading for the
                    // new year. Fields not passed here keep the defaults declared in
                    // YearSummaryUiState.
                    emit(
                        YearSummaryUiState(
                            year = year,
                            isLoading = true,
                            acquiredThisYear = emptyList(),
                            acquiredCount = 0,
                            totalSpent = 0.0,
                            monthlyAcquiredCounts = IntArray(12),
                            mostWornThisYear = null,
                            mostWornCount = 0,
                            bestValueThisYear = null,
                            bestValueCostPerWear = null
                        )
                    )

                    // The range runs from January 1 to December 31 of the selected year.
                    val (start, end) = yearDateRange(year)
                    val counts = relationDao.getWearCountsForDateRange(start, end)
                    // If the DAO returned the same id twice, associate keeps the last count.
                    val wearCountsThisYear = counts.associate { it.clothingItemId to it.wearCount }

                    // An item counts as acquired by its purchaseDate, or by dateAdded when there
                    // is no purchase date.
                    val acquired = items.filter { isAcquiredInYear(it, year) }
                    val totalCount = acquired.size
                    val totalSpent = acquired.sumOf { it.price }
                    val monthly = computeMonthlyAcquiredCounts(acquired, year)
                    // 今年获得的衣物按穿着次数排序（有本年穿搭记录用其次数，否则用累计次数）
                    val byWear = acquired.sortedByDescending { wearCountsThisYear[it.id] ?: it.wearCount }

                    // This covers every item with timeline wears this year, not only items
                    // acquired this year. On a tie, maxByOrNull returns the first entry.
                    val mostWornFromTimeline = wearCountsThisYear.maxByOrNull { it.value }
                    val topItemFromTimeline = mostWornFromTimeline
                        ?.let { (id, _) -> items.find { it.id == id } }
                    val topCountFromTimeline = mostWornFromTimeline?.value ?: 0

                    val maxWearCountInCloset = items.maxOfOrNull { it.wearCount } ?: 0
                    val topItemFromCloset = items.maxByOrNull { it.wearCount }

                    // The timeline item wins ties. For example, a timeline count of 8 against a
                    // closet maximum of 8 picks the timeline item, while 5 against 12 picks the
                    // closet item with 12 cumulative wears.
                    val (mostWornItem, mostWornCount) = when {
                        topItemFromTimeline != null && topCountFromTimeline >= maxWearCountInCloset ->
                            topItemFromTimeline to topCountFromTimeline
                        topItemFromCloset != null ->
                            topItemFromCloset to maxWearCountInCloset
                        else -> null to 0
                    }

                    // One item can yield two candidates: one from this year's timeline count and
                    // one from its cumulative wearCount. Only items with a positive price and a
                    // positive count are included, so there is no division by zero.
                    val costPerWearCandidates: Sequence<CostPerWearEntry> = sequence {
                        for ((clothingId, countInYear) in wearCountsThisYear.asSequence()
                            .filter { it.value > 0 }) {
                            val item = items.find { it.id == clothingId } ?: continue
                            if (item.price > 0) {
                                yield(CostPerWearEntry(
                                    item = item,
                                    wearCount = countInYear,
                                    costPerWear = item.price / countInYear,
                                    fromTimeline = true
                                ))
                            }
                        }
                        for (item in items.asSequence().filter { it.price > 0 && it.wearCount > 0 }) {
                            yield(CostPerWearEntry(
                                item = item,
                                wearCount = item.wearCount,
                                costPerWear = item.price / item.wearCount,
                                fromTimeline = false
                            ))
                        }
                    }

                    // Ties in cost go to the timeline entry, then to the entry with more wears.
                    // For example, a price of 300 with 10 timeline wears gives 30. With 15
                    // cumulative wears it gives 20, so the cumulative entry is chosen.
                    val bestCostPerWear = costPerWearCandidates
                        .filter { it.costPerWear > 0 }
                        .minWithOrNull(
                            compareBy<CostPerWearEntry> { it.costPerWear }
                                .thenByDescending { it.fromTimeline }
                                .thenByDescending { it.wearCount }
                        )

                    // Both lists come from byWear. With fewer than ten acquired items, the top
                    // five and bottom five overlap.
                    emit(
                        YearSummaryUiState(
                            year = year,
                            isLoading = false,
                            acquiredThisYear = acquired,
                            acquiredCount = totalCount,
                            totalSpent = totalSpent,
                            monthlyAcquiredCounts = monthly,
                            mostWornThisYear = mostWornItem,
                            mostWornCount = mostWornCount,
                            bestValueThisYear = bestCostPerWear?.item,
                            bestValueCostPerWear = bestCostPerWear?.costPerWear,
                            mostWornThisYearTopItems = byWear.take(5),
                            leastUsedThisYearBottomItems = byWear.reversed().take(5)
                        )
                    )
                }
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = YearSummaryUiState(
                    year = currentYear,
                    isLoading = true,
                    acquiredThisYear = emptyList(),
                    acquiredCount = 0,
                    totalSpent = 0.0,
                    monthlyAcquiredCounts = IntArray(12),
                    mostWornThisYear = null,
                    mostWornCount = 0,
                    bestValueThisYear = null,
                    bestValueCostPerWear = null
                )
            )

    /** 上一年。 */
    fun previousYear() {
        // There is no lower bound, so the year can keep decreasing.
        selectedYear.value = selectedYear.value - 1
    }

    /** 下一年；最大为当前自然年。 */
    fun nextYear() {
        val next = selectedYear.value + 1
        // This stops the selection from moving into future years.
        if (next <= currentYear) {
            selectedYear.value = next
        }
    }

    private fun isAcquiredInYear(item: ClothingItem, year: Int): Boolean {
        return (item.purchaseDate ?: item.dateAdded).isInYear(year)
    }

    private fun Date.isInYear(year: Int): Boolean {
        // Calendar.getInstance uses the device's default time zone, so a date near midnight on New
        // Year's Eve can fall into a different year.
        val cal = Calendar.getInstance().apply { time = this@isInYear }
        return cal.get(Calendar.YEAR) == year
    }

    /** 按获得时间落入 1–12 月分桶计数。 */
    private fun computeMonthlyAcquiredCounts(items: List<ClothingItem>, year: Int): IntArray {
        val buckets = IntArray(12)
        for (item in items) {
            // This uses the same date fallback as isAcquiredInYear. Items from other years are
            // skipped again here.
            val date = item.purchaseDate ?: item.dateAdded
            val cal = Calendar.getInstance().apply { time = date }
            if (cal.get(Calendar.YEAR) == year) {
                // Calendar.MONTH is zero-based, with January as 0, so it indexes the buckets
                // directly.
                val monthIndex = cal.get(Calendar.MONTH)
                if (monthIndex in 0..11) buckets[monthIndex]++
            }
        }
        return buckets
    }

    private fun yearDateRange(year: Int): Pair<LocalDate, LocalDate> =
        LocalDate.of(year, 1, 1) to LocalDate.of(year, 12, 31)
}
