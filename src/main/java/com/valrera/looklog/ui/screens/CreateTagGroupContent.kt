/*
 * Lays out a dialog body with a bold title, a single-line name field and a right-aligned
 * cancel/create button row. The field and the create button share the caller-owned groupName
 * state. Typing writes into that state through CreateTagGroupNameChanged. The create button reads
 * it through CreateTagGroupConfirm, which trims it before calling onConfirm.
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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.CreateTagGroupContent(
    groupName: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "创建标签组",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        OutlinedTextField(
            value = groupName.value,
            onValueChange = remember(groupName) { CreateTagGroupNameChanged(groupName) },
            label = { Text("标签组名称") },
            placeholder = { Text("例如：情绪") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.End
        ) {
            // Cancel only calls onDismiss and leaves groupName as it is, so any typed text stays
            // in the state.
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Disabled while the name is blank, e.g. "   ". CreateTagGroupConfirm repeats that
            // check, so onConfirm is never called with an empty name.
            Button(
                onClick = remember(groupName, onConfirm) { CreateTagGroupConfirm(onConfirm, groupName) },
                enabled = groupName.value.isNotBlank()
            ) {
                Text("创建")
            }
        }
    }
}
