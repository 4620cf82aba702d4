/*
 * Lays out the create-tag dialog body as a padded column with a title row, a close button, a gap,
 * and the tag form. The form gets its tag groups from the view model's allTagGroups through
 * collectAsState, so it recomposes when the groups change. Its categories come from the given
 * state. The close button and the form's CreateTagAndSelect callback both work on the same
 * showCreateTagDialog state. selectedTags is passed only to that callback, so closing by the
 * button leaves the selection unchanged.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valrera.looklog.ui.components.CreateTagForm
import com.valrera.looklog.viewmodels.ClosetViewModel

import java.util.UUID

// Card content of the create-tag dialog on the clothing detail screen.
@Composable
internal fun ColumnScope.ClothingDetailScreenTagSection(
    viewModel: ClosetViewModel,
    showCreateTagDialog: MutableState<Boolean>,
    selectedTags: MutableState<Set<UUID>>,
    categories: State<List<String>>
) {
                    // The 24dp padding applies inside the card on all sides, and children stack
                    // from the top at the start edge.
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // SpaceBetween on the full-width row pushes the title to the start and the
                        // close button to the end.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "创建标签",
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.Bold
                            )
                            // remember is keyed on the state object, so the same click lambda is
                            // kept across recompositions and is rebuilt only when a different
                            // state is passed in. A click only hides the dialog.
                            IconButton(onClick = remember(showCreateTagDialog) { { showCreateTagDialog.value = false } }) {
                                Icon(Icons.Default.Close, contentDescription = "关闭")
                            }
                        }
                        // This gap separates the header row from the form below it.
                        Spacer(modifier = Modifier.height(16.dp))
                        // Once the tag is stored it is preselected and the dialog closes; a refused
                        // tag leaves both as they are.
                        CreateTagForm(
                            onCreateTag = CreateTagAndSelect(viewModel, selectedTags, showCreateTagDialog),
                            availableTagGroups = viewModel.allTagGroups.collectAsState().value,
                            availableCategories = categories.value
                        )
                    }
}
