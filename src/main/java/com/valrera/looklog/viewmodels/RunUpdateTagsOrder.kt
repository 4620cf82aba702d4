/*
 * Renumbers tags by list position, stamps each with the current time, and reports the repository
 * result or any thrown exception through onResult.
 */
package com.valrera.looklog.viewmodels

import com.valrera.looklog.data.entities.TagEntity
import java.util.Date

suspend fun ClosetViewModel.runUpdateTagsOrder(
    tags: List<TagEntity>,
    onResult: (Result<Unit>) -> Unit
) {
    try {
        val updatedTags = tags.mapIndexed { index, tag -> tag.copy(sortOrder = index, updatedAt = Date()) }
        onResult(tagRepository.updateTagsOrder(updatedTags))
    } catch (e: Exception) {
        onResult(Result.failure(e))
    }
}
