/*
 * Renumbers tag groups by list position and reports the repository result, or any thrown
 * exception, through onResult.
 */
package com.valrera.looklog.viewmodels

import com.valrera.looklog.data.entities.TagGroupEntity

suspend fun ClosetViewModel.runUpdateTagGroupsOrder(
    groups: List<TagGroupEntity>,
    onResult: (Result<Unit>) -> Unit
) {
    try {
        // For example, groups [a, b] get sortOrder 0 and 1.
        val updatedGroups = groups.mapIndexed { index, group -> group.copy(sortOrder = index) }
        onResult(tagRepository.updateTagGroupsOrder(updatedGroups))
    } catch (e: Exception) {
        onResult(Result.failure(e))
    }
}
