/*
 * Immutable record tying one detail image path to a clothing item by id, ordered by sortOrder.
 */
package com.valrera.looklog.model

import java.util.Date
import java.util.UUID

data class ClothingDetailImage(
    val id: UUID = UUID.randomUUID(),
    val clothingId: UUID,
    val imagePath: String,
    val sortOrder: Int = 0,
    val createdAt: Date = Date()
)
