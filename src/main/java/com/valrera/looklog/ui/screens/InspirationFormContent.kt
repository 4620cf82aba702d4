/*
 * Renders a form with a free-text name field and a read-only category field that opens a dropdown
 * of selectable categories. Both fields write straight into caller-owned MutableState holders, so
 * the caller reads the chosen values from them. The dropdown's open state stays local to this
 * composition.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class InspirationFormContent(
    private val inspirationName: MutableState<String>,
    private val inspirationCategory: MutableState<String>,
    private val selectableCategories: androidx.compose.runtime.State<List<String>>,
) : @Composable () -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        Column {
            // The change lambda is remembered with the holder as its key, so recomposition reuses
            // one instance until a different holder is passed in.
            OutlinedTextField(
                value = inspirationName.value,
                onValueChange = remember(inspirationName) { { value: String -> inspirationName.value = value } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("\u7075\u611f\u540d\u5b57\uFF08\u53ef\u9009\uFF09") },
                singleLine = true,
            )

            Spacer(Modifier.height(12.dp))

            // --- Category selector ---
            val expanded = remember { mutableStateOf(false) }
            // The expanded flag survives recomposition but starts closed again if this content
            // leaves the composition. onExpandedChange flips it when the anchor field is tapped.
            ExposedDropdownMenuBox(
                expanded = expanded.value,
                onExpandedChange = remember(expanded) { { value: Boolean -> expanded.value = value } },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The no-op onValueChange and readOnly mean the category can only come from a menu
                // pick. menuAnchor ties this field to the menu's position and its click handling.
                OutlinedTextField(
                    value = inspirationCategory.value,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("\u5206\u7C7B") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                )
                // Dismissing, for example by tapping outside, only closes the menu and leaves the
                // current category unchanged.
                ExposedDropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = remember(expanded) { { expanded.value = false } },
                ) {
                    // The list is read again on each recomposition, so an empty list shows an
                    // empty menu. Picking an item stores that exact string and closes the menu.
                    selectableCategories.value.forEach { cat ->
                        DropdownMenuItem(
                            text = { Text(cat) },
                            onClick = remember(inspirationCategory, expanded, cat) {
                                {
                                    inspirationCategory.value = cat
                                    expanded.value = false
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
