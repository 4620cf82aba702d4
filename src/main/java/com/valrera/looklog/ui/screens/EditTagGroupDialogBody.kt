/*
 * Renders the body of a tag-group edit dialog: a bold title, a single-line text field and a
 * right-aligned cancel/save row. The field writes straight into the caller-owned groupName state,
 * so the caller always holds the current text. Save hands that text to onConfirm. Save is enabled
 * only while the text has at least one non-whitespace character.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.EditTagGroupDialogBody(
    groupName: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            "编辑标签组",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )

        OutlinedTextField(
            value = groupName.value,
            onValueChange = remember(groupName) { { value: String -> groupName.value = value } },
            label = { Text("分组名称") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            TextButton(onDismiss) { Text("取消") }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = remember(groupName, onConfirm) { { onConfirm(groupName.value) } },
                enabled = groupName.value.isNotBlank()
            ) { Text("保存") }
        }
    }
}
