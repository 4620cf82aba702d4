/*
 * Renders a padded column with a header row holding a bold title and a close button, followed by a
 * spacer and a tag creation form. The close handler and the form's create handler both receive the
 * shared showCreateTagDialog state, and the create handler also gets the view model and the
 * selectedTags state, so those states are shared with whoever builds this object. Tag groups come
 * from the view model's flow and categories from the passed State, so the form updates when either
 * changes.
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

/**
 * Implementing the composable function type lets an instance be passed directly wherever a
 * ColumnScope content lambda is expected, and the constructor parameters are the only state it
 * holds.
 */
internal class AddClothingScreenColumnContent(
 private val viewModel: ClosetViewModel,
 private val showCreateTagDialog: MutableState<Boolean>,
 private val selectedTags: MutableState<Set<UUID>>,
 private val categories: State<List<String>>
) : @Composable (ColumnScope) -> Unit {

    @androidx.compose.runtime.Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(24.dp)
        ) {
            // SpaceBetween pushes the title to the start and the close button to the end of the
            // full-width row.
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
                // The remember call is keyed on the state object, so it returns the same click
                // handler across recompositions and builds a new one only when a different
                // MutableState is passed.
                IconButton(
                    onClick = remember(showCreateTagDialog) { CreateTagDialogDismissAction(showCreateTagDialog) },
                    content = { Icon(Icons.Default.Close, contentDescription = null) }
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // collectAsState subscribes to allTagGroups while this composable is in composition
            // and recomposes on each emission, and reading categories.value here makes changes to
            // that State recompose the form too.
            CreateTagForm(
                onCreateTag = CreateTagAction(viewModel, selectedTags, showCreateTagDialog),
                availableTagGroups = viewModel.allTagGroups.collectAsState().value,
                availableCategories = categories.value
            )
        }
    }
}
