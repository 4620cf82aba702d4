/*
 * Distinguishes outfits kept as normal entries from those kept as inspiration.
 */
package com.valrera.looklog.model

enum class OutfitCategoryType {
    NORMAL,
    INSPIRATION
}
