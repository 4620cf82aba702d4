/*
 * Builds the contents of the category dropdown box: a read-only field that shows the chosen
 * category, and a menu listing every category plus an entry for adding a new one. All behaviour
 * runs through the four shared states. isExpanded opens and closes the menu, and currentCategory
 * receives a picked option. showAddCategoryDialog is raised by the add entry, and categories
 * supplies the options.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

/**
 * 分类下拉框内容：只读输入框与分类选项菜单
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class ExposedMenuBoxContent(
    private val isExpanded: MutableState<Boolean>,
    private val currentCategory: MutableState<String>,
    private val showAddCategoryDialog: MutableState<Boolean>,
    private val categories: State<List<String>>,
) {
    @Composable
    operator fun invoke(boxScope: ExposedDropdownMenuBoxScope) {
        // menuAnchor and exposedDropdownSize exist only inside ExposedDropdownMenuBoxScope, so the
        // modifiers are built with the box scope as receiver.
        val modifier = with(boxScope) { Modifier.fillMaxWidth().menuAnchor() }
        val trailingIcon = CategoryFieldTrailingIcon(isExpanded)

        // onValueChange does nothing, so the shown text changes only when a menu option is picked.
        OutlinedTextField(
            value = currentCategory.value,
            onValueChange = {},
            modifier = modifier,
            readOnly = true,
            label = CategoryFieldLabel(),
            leadingIcon = CategoryFieldLeadingIcon(),
            trailingIcon = trailingIcon,
        )
        // Tapping outside the menu clears isExpanded. exposedDropdownSize sizes the menu to match
        // the anchored field.
        boxScope.ExposedDropdownMenu(
            expanded = isExpanded.value,
            onDismissRequest = { isExpanded.value = false },
            modifier = with(boxScope) { Modifier.exposedDropdownSize() },
        ) {
            // Options come from categories.value as read during composition. With an empty list,
            // the menu shows only the divider and the add entry.
            categories.value.forEach { category ->
                DropdownMenuItem(
                    text = { DropdownOptionText(category) },
                    onClick = {
                        currentCategory.value = category
                        isExpanded.value = false
                    },
                )
            }
            Divider()
            // Collapses the menu before raising the dialog flag, so the dialog is not shown over
            // an open menu.
            DropdownMenuItem(
                text = { AddCategoryItemLabel() },
                onClick = {
                    isExpanded.value = false
                    showAddCategoryDialog.value = true
                },
            )
        }
    }
}
