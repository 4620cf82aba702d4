/*
 * One dated outfit record with an image URI; id defaults to a fresh random UUID.
 */
package com.valrera.looklog

import java.time.LocalDate
import java.util.UUID

data class OutfitEntry(
    val id: String = UUID.randomUUID().toString(),
    val date: LocalDate,
    val imageUri: String,
    val description: String = ""
)
