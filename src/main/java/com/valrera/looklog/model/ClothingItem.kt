/*
 * Models one wardrobe item: its price, wear count, tag ids, seasons and discard flag, with
 * optional image data or path. The derived getters recompute on every read, so changing mutable
 * fields such as wearCount or price shows up in costPerWear and displayName right away.
 */
package com.valrera.looklog.model

import android.graphics.Bitmap
import java.util.Date
import java.util.UUID

data class ClothingItem(
    val id: UUID = UUID.randomUUID(),
    var category: String,
    var price: Double,
    var wearCount: Int = 0,
    val imageData: android.graphics.Bitmap? = null,
    val imagePath: String? = null,
    var dateAdded: Date = Date(),
    var isInSeason: Boolean = true,
    var purchaseDate: Date? = null,
    var tags: MutableSet<UUID> = mutableSetOf(),
    val seasons: Set<Season> = setOf(Season.ALL_SEASON),
    var note: String? = null
) {
    /**
     * ALL_SEASON wins whenever it is in the set; otherwise the first season in iteration order is
     * returned, and an empty set also falls back to ALL_SEASON.
     */
    val season: Season
        get() = if (seasons.contains(Season.ALL_SEASON)) {
            Season.ALL_SEASON
        } else {
            seasons.firstOrNull() ?: Season.ALL_SEASON
        }

    // Builds the item from a single season instead of a season set
    constructor(
        id: UUID = UUID.randomUUID(),
        category: String,
        price: Double,
        wearCount: Int = 0,
        imageData: android.graphics.Bitmap? = null,
        dateAdded: Date = Date(),
        isInSeason: Boolean = true,
        purchaseDate: Date? = null,
        tags: MutableSet<UUID> = mutableSetOf(),
        season: Season = Season.ALL_SEASON,
        note: String? = null
    ) : this(id, category, price, wearCount, imageData, null, dateAdded, isInSeason, purchaseDate, tags, if (season == Season.ALL_SEASON) setOf(Season.ALL_SEASON) else setOf(season), note)

    /**
     * A zero or negative wear count returns the full price, so there is no division by zero; price
     * 90 with 3 wears gives 30.0.
     */
    val costPerWear: Double
        get() = if (wearCount > 0) price / wearCount else price

    val displayName: String
        get() {
            // The two-decimal formatting follows the default locale, so for example price 120 with
            // 3 wears becomes "¥40.00/次".
            val costPerWearStr = "%.2f".format(costPerWear)
            return "¥$costPerWearStr/次"
        }

    val displayStatus: String
        get() = when {
            // Only discarded items get a label; items still in use show an empty string.
            !isInSeason -> "断舍离"
            else -> ""
        }
}

/**
 * The call form the UI uses for the isInSeason flag (false once the item is discarded, 断舍离).
 */
fun ClothingItem.isInSeason(): Boolean = isInSeason
