/*
 * Renders the body of a tag-editing dialog: a title row with a close button, a name field, an
 * optional group picker and a cancel/save row. All editable values live in MutableState objects
 * owned by the caller. The fields write straight into those objects, and reading them here makes
 * the content recompose when they change. Close and cancel both just call onDismiss. Save hides
 * the software keyboard first, then passes onSave a copy of the original tag that carries the
 * edited name and group, so every other field of the tag is kept unchanged.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagGroupEntity
import com.valrera.looklog.data.entities.TagScope
import java.util.UUID

/**
 * Holds the dialog's state holders and callbacks as constructor values so that invoke can be
 * called like a composable lambda. The save button is enabled only while the name has a
 * non-whitespace character, so "   " disables it. The name is trimmed before saving, so " Coats "
 * is saved as "Coats". groupId is always taken from selectedGroupId, even when the picker is
 * hidden. For a non-global tag this means the saved group is whatever initial value the caller
 * placed in that state.
 */
class EditTagDialogColumnContent(
    private val tagName: MutableState<String>,
    private val tag: TagEntity,
    private val availableTagGroups: List<TagGroupEntity>,
    private val showGroupDropdown: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val selectedGroupId: MutableState<UUID?>,
    private val onSave: (TagEntity) -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
) {
    /**
     * The opt-in is required because ExposedDropdownMenuBox and its menuAnchor modifier are
     * experimental Material 3 APIs.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Uses 24dp of padding on every side and 16dp between each direct child, so the title row,
        // name field, picker label, picker and button row are all spaced evenly.
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            content = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        Text(
                            text = "编辑标签",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        IconButton(
                            onClick = onDismiss,
                            content = {
                                Icon(Icons.Default.Close, contentDescription = "关闭")
                            },
                        )
                    },
                )
                OutlinedTextField(
                    value = tagName.value,
                    onValueChange = { tagName.value = it },
                    label = { Text("标签名称") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // Group selection is only offered for global tags
                if (tag.scope == TagScope.GLOBAL && availableTagGroups.isNotEmpty()) {
                    // The picker needs both conditions: a global tag with an empty group list
                    // shows neither this label nor the dropdown.
                    Text(
                        text = "标签组（可选）",
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The anchor field is read-only and shows the name of the group whose id
                    // equals selectedGroupId. It shows an empty string when the id is null or
                    // matches no group in the list. Tapping the box toggles showGroupDropdown
                    // through onExpandedChange, and a tap outside sets it back to false.
                    // menuAnchor positions the menu relative to this field.
                    ExposedDropdownMenuBox(
                        expanded = showGroupDropdown.value,
                        onExpandedChange = { showGroupDropdown.value = it },
                        content = {
                            OutlinedTextField(
                                value = availableTagGroups.find { it.id == selectedGroupId.value }?.name ?: "",
                                onValueChange = {},
                                readOnly = true,
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = showGroupDropdown.value)
                                },
                                modifier = Modifier.menuAnchor().fillMaxWidth(),
                            )
                            ExposedDropdownMenu(
                                expanded = showGroupDropdown.value,
                                onDismissRequest = { showGroupDropdown.value = false },
                            ) {
                                // Each group becomes one menu item. Picking an item stores that
                                // group's id and closes the menu. No item sets the selection to
                                // null, so once a group is picked, later picks can only switch
                                // between groups.
                                availableTagGroups.forEach { group ->
                                    DropdownMenuItem(
                                        text = { Text(group.name) },
                                        onClick = {
                                            selectedGroupId.value = group.id
                                            showGroupDropdown.value = false
                                        },
                                    )
                                }
                            }
                        },
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                    content = {
                        TextButton(
                            onClick = onDismiss,
                            content = { Text("取消") },
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Button(
                            onClick = {
                                keyboardController?.hide()
                                onSave(
                                    tag.copy(
                                        name = tagName.value.trim(),
                                        groupId = selectedGroupId.value,
                                    )
                                )
                            },
                            enabled = !tagName.value.isBlank(),
                            content = { Text("保存") },
                        )
                    },
                )
            },
        )
    }
}
