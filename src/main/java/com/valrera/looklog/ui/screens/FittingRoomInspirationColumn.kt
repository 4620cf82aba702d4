/*
 * Renders a form column with a free-text name field and a read-only dropdown that picks a category
 * from a supplied list. The caller owns the name, chosen category and option list as state
 * objects, so edits made here are read back from those same objects. Only the menu's open or
 * closed flag is local. Calling the instance like a function emits the UI.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The states are passed in rather than created here, so their values outlive this column's
 * recompositions and are shared with whoever built the instance.
 */
internal class FittingRoomInspirationColumn(
    private val inspirationBaseName: MutableState<String>,
    private val inspirationCategory: MutableState<String>,
    private val selectableCategories: State<List<String>>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OutlinedTextField(
                value = inspirationBaseName.value,
                onValueChange = { inspirationBaseName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("配件名称（启用后将生成新配件）") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The remembered flag starts closed, survives recomposition and resets whenever this
            // call leaves composition.
            var dropdownExpanded by remember { mutableStateOf(false) }
            // The callback flips the current flag instead of using the value the box passes in.
            ExposedDropdownMenuBox(
                expanded = dropdownExpanded,
                onExpandedChange = { dropdownExpanded = !dropdownExpanded },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // With readOnly and an empty onValueChange, the category changes only through a
                // menu item click, and menuAnchor places the menu against this field.
                OutlinedTextField(
                    value = inspirationCategory.value,
                    onValueChange = {},
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                    readOnly = true,
                    label = { Text("目标配件分类（复用时生效）") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropdownExpanded) },
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
                )
                // Dismissing, for example by tapping outside, closes the menu and leaves the
                // category unchanged.
                ExposedDropdownMenu(
                    expanded = dropdownExpanded,
                    onDismissRequest = { dropdownExpanded = false },
                ) {
                    // The list is read on each composition, so an empty list opens an empty menu
                    // and a duplicate name shows as two items.
                    selectableCategories.value.forEach { categoryName ->
                        DropdownMenuItem(
                            text = { Text(categoryName) },
                            onClick = {
                                inspirationCategory.value = categoryName
                                dropdownExpanded = false
                            },
                            contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                        )
                    }
                }
            }
        }
    }
}
