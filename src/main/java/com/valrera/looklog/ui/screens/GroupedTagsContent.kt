/*
 * Turns a map of tag groups into lazy list items. For each group it adds a header item, then one
 * item holding its tag list while the group is expanded, then a spacer. Expansion and the edit and
 * delete states come from the caller, and the reorder and confirm callbacks wrap the view model.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.viewmodels.ClosetViewModel

internal class GroupedTagsContent(
    private val groupedTags: Map<String, List<TagEntity>>,
    private val expandedGroups: SnapshotStateMap<String, Boolean>,
    private val editingTagState: MutableState<TagEntity?>,
    private val tagToDeleteState: MutableState<TagEntity?>,
    private val closetViewModel: ClosetViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Groups appear in the map's iteration order.
        groupedTags.forEach { (groupName: String, tagsInGroup: List<TagEntity>) ->
            scope.item(
                content = GroupHeaderItem(groupName, expandedGroups)
            )

            // Groups without an entry in expandedGroups are shown expanded.
            val isExpanded = expandedGroups[groupName] ?: true
            if (isExpanded) {
                // Edit, delete and reorder callbacks are remembered against their state or view
                // model, so recomposition reuses them, while the confirm callback is rebuilt each
                // time.
                scope.item(
                    content = {
                        GroupTagList(
                            groupName = groupName,
                            tagsInGroup = tagsInGroup,
                            isExpanded = true,
                            onEditTag = remember(editingTagState) { EditTagCallback(editingTagState) },
                            onDeleteTag = remember(tagToDeleteState) { DeleteRequestCallback(tagToDeleteState) },
                            onConfirmDelete = ConfirmDeleteCallback(closetViewModel),
                            onPersistOrder = remember(closetViewModel) { PersistTagOrderCallback(closetViewModel) }
                        )
                    }
                )
            }

            // Every group, collapsed or not, ends with the shared spacer.
            scope.item(content = groupSpacerContent)
        }
    }
}
