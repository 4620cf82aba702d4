/*
 * Renders the "basic info" block of a clothing detail card, switching each row between editable
 * controls and read-only text according to the shared isEditing flag. All state lives in
 * MutableState holders owned by the caller, so this code only reads and writes them, and the
 * caller sees every change on its next recomposition. Category, price and purchase date edits stay
 * in those holders, while the wear-count buttons save straight to the view model when not editing.
 * Cost per wear is derived on each recomposition from the shown price and wear count.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.viewmodels.ClosetViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds references to state owned elsewhere rather than creating its own, so two holders that must
 * stay in step (wearCount and wearCountText) have to be updated together by every writer.
 */
internal class ClothingDetailCardContent(
    private val isExpanded: MutableState<Boolean>,
    private val editPrice: MutableState<String>,
    private val isEditing: MutableState<Boolean>,
    private val currentCategory: MutableState<String>,
    private val showAddCategoryDialog: MutableState<Boolean>,
    private val categories: State<List<String>>,
    private val clothingItem: State<ClothingItem?>,
    private val wearCountText: MutableState<String>,
    private val wearCount: MutableState<Int>,
    private val viewModel: ClosetViewModel,
    private val showDatePickerDialog: MutableState<Boolean>,
    private val editPurchaseDate: MutableState<Date?>,
) {

    /**
     * Draws the whole section into a padded column; each branch on isEditing.value is re-evaluated
     * on recomposition, so flipping that flag swaps every row's mode at once.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "基本信息",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // Category Section
            if (isEditing.value) {
                // The box reports open/close requests through onExpandedChange, and isExpanded is
                // the single source for both the menu and the trailing arrow icon.
                ExposedDropdownMenuBox(
                    expanded = isExpanded.value,
                    onExpandedChange = { isExpanded.value = it },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Read-only with an empty onValueChange, so the category can only change
                    // through a menu choice; menuAnchor ties the menu's position to this field.
                    OutlinedTextField(
                        value = currentCategory.value,
                        onValueChange = { },
                        readOnly = true,
                        modifier = Modifier.fillMaxWidth().menuAnchor(),
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Default.Category,
                                contentDescription = null,
                            )
                        },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isExpanded.value) },
                        singleLine = true,
                    )
                    // Tapping outside the menu closes it without touching currentCategory.
                    ExposedDropdownMenu(
                        expanded = isExpanded.value,
                        onDismissRequest = { isExpanded.value = false },
                    ) {
                        // Picking an entry sets the category and closes the menu in the same
                        // click; an empty category list leaves only the add entry below.
                        categories.value.forEach { category ->
                            DropdownMenuItem(
                                text = { Text(category) },
                                onClick = {
                                    currentCategory.value = category
                                    isExpanded.value = false
                                },
                            )
                        }
                        // Closes the menu before raising the add-category dialog flag so the two
                        // popups are not shown together; the dialog itself is driven by whoever
                        // observes showAddCategoryDialog.
                        DropdownMenuItem(
                            text = { Text("添加类别") },
                            onClick = {
                                isExpanded.value = false
                                showAddCategoryDialog.value = true
                            },
                        )
                    }
                }
            } else {
                // A missing item shows an empty category rather than failing.
                InfoRow(
                    Icons.Default.Category,
                    "类别",
                    clothingItem.value?.category ?: "",
                )
            }
            // Price Section
            if (isEditing.value) {
                // Stores the raw text without validation; parsing happens later in the
                // cost-per-wear calculation, which falls back when the text is not a number.
                OutlinedTextField(
                    value = editPrice.value,
                    onValueChange = { editPrice.value = it },
                    label = { Text("价格") },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.MonetizationOn,
                            contentDescription = null,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), // Set keyboard type to decimal
                )
            } else {
                // Display price when not editing
                InfoRow(
                    Icons.Default.MonetizationOn,
                    "价格",
                    "¥${"%.2f".format(clothingItem.value?.price ?: 0.0)}",
                )
            }

            // Wear-count row: the label takes the spare width via weight(1f) so the minus, value
            // and plus controls sit at the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Repeat,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
                Text(
                    text = "穿着次数",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(start = 8.dp).weight(1f),
                )
                // Only decrements above zero, so the count can never go negative through this
                // button.
                IconButton(
                    onClick = {
                        if (wearCount.value > 0) {
                            // Count and text are written together so the edit field shows the new
                            // value immediately.
                            wearCount.value = wearCount.value - 1
                            wearCountText.value = wearCount.value.toString()
                            // Outside edit mode the change is saved at once by copying the item
                            // with the new count; in edit mode it only stays in state, and nothing
                            // is saved if the item is still null.
                            if (!isEditing.value) {
                                clothingItem.value?.let { item ->
                                    viewModel.updateClothingItem(item.copy(wearCount = wearCount.value))
                                }
                            }
                        }
                    },
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Remove,
                        contentDescription = null,
                    )
                }
                // Edit mode shows a typed field for the count; view mode shows plain text.
                if (isEditing.value) {
                    // The pattern accepts only digit strings or empty text, so letters, signs and
                    // decimal points are dropped before reaching state.
                    OutlinedTextField(
                        value = wearCountText.value,
                        onValueChange = { newText ->
                            if (newText.matches(Regex("^\\d*\$"))) {
                                wearCountText.value = newText
                                // Text that toIntOrNull cannot parse, such as an empty field, is
                                // still kept as text, but wearCount keeps its previous value, so
                                // the two can differ until the next valid digit string.
                                newText.toIntOrNull()?.let { count -> wearCount.value = count }
                            }
                        },
                        modifier = Modifier.width(76.dp).padding(horizontal = 2.dp),
                        textStyle = MaterialTheme.typography.bodyLarge.copy(textAlign = TextAlign.Center),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                } else {
                    // Shows wearCount rather than wearCountText, so view mode always displays the
                    // last parsed number.
                    Text(
                        text = wearCount.value.toString(),
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }
                // Increments without an upper bound and, like the minus button, saves immediately
                // only when not editing.
                IconButton(
                    onClick = {
                        wearCount.value = wearCount.value + 1
                        wearCountText.value = wearCount.value.toString()
                        if (!isEditing.value) {
                            clothingItem.value?.let { item ->
                                viewModel.updateClothingItem(item.copy(wearCount = wearCount.value))
                            }
                        }
                    },
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = null,
                    )
                }
            }

            // Cost per wear, based on the price being edited when in edit mode
            val currentPrice = if (isEditing.value) editPrice.value.toDoubleOrNull() ?: clothingItem.value?.price ?: 0.0 else clothingItem.value?.price ?: 0.0
            // The fallback chain above means unparsable price text in edit mode uses the stored
            // price, and a null item uses 0.0.
            val currentWearCount = wearCount.value

            // Example: price 300.0 and 4 wears give 300.0 / 4 = ¥75.00/次; with 0 wears the
            // division is skipped and the full ¥300.00/次 is shown instead of dividing by zero.
            InfoRow(
                Icons.Default.AttachMoney,
                "单次成本",
                "¥${"%.2f".format(if (currentWearCount > 0) currentPrice / currentWearCount else currentPrice)}/次",
            )

            // Creates the formatter on every recomposition in the device's default locale,
            // producing dates like 2023-05-09 in yyyy-MM-dd order.
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.ShoppingCart,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
                Text(
                    text = "购买日期",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(start = 8.dp).weight(1f),
                )
                // Editing only raises showDatePickerDialog; the chosen date is expected to arrive
                // in editPurchaseDate from whoever shows that dialog.
                if (isEditing.value) {
                    OutlinedButton(
                        onClick = { showDatePickerDialog.value = true },
                    ) {
                        // Shows the pending date, or the "choose date" prompt while
                        // editPurchaseDate is null.
                        Text(
                            text = editPurchaseDate.value?.let { dateFormatter.format(it) } ?: "选择日期",
                        )
                    }
                } else {
                    // View mode reads the saved purchase date from the item and shows "-" when
                    // either the item or its date is null.
                    val purchaseDate = clothingItem.value?.purchaseDate
                    Text(
                        text = purchaseDate?.let { dateFormatter.format(it) } ?: "-",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}
