/*
 * Lays out the create-tag card body inside the caller's ColumnScope: a padded column with a header
 * row, a spacer, and then the CreateTagForm. Dismissal goes only through the caller-owned
 * showCreateDialog flag. Both the close button and TagManagementCreateTagAction receive that flag,
 * so the caller must observe it for the card to disappear.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valrera.looklog.ui.components.CreateTagForm
import com.valrera.looklog.viewmodels.ClosetViewModel

@Composable
internal fun ColumnScope.TagManagementCardContent(
    closetViewModel: ClosetViewModel,
    showCreateDialog: MutableState<Boolean>
) {
    // The 24dp padding applies to the whole body, header and form alike.
    Column(modifier = Modifier.padding(24.dp)) {
        // SpaceBetween pushes the title to the start and the close button to the end, and
        // CenterVertically lines the two up on one axis.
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

            // Closing never touches the view model. It only sets the shared flag to false, so
            // anything already typed in the form is dropped.
            IconButton(onClick = { showCreateDialog.value = false }) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // collectAsState keeps the form's groups and categories current. The dialog closes once
        // createTag reports success.
        CreateTagForm(
            availableTagGroups = closetViewModel.allTagGroups.collectAsState().value,
            availableCategories = closetViewModel.categories.collectAsState().value,
            onCreateTag = TagManagementCreateTagAction(closetViewModel, showCreateDialog)
        )
    }
}
