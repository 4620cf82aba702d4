/*
 * Handles the add button. When the selected filter names a category whose type is INSPIRATION, it
 * launches a multi-image picker through the given launcher. Otherwise it sets the flag that shows
 * the clothing picker. The filter, the category-type map and the picker flag are Compose state
 * shared with the screen, and they are read each time the action is invoked.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valrera.looklog.model.OutfitCategoryType

/**
 * 添加操作。
 * 默认打开衣橱选择器；若当前选中分类类型为灵感，则改为调用系统相册选择多张图片作为灵感图。
 */
internal class AddClothingAction(
    private val context: Context,
    private val pickInspirationImage: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val selectedCategoryFilter: MutableState<String>,
    private val categoryTypes: State<Map<String, OutfitCategoryType>>,
    private val showClothingPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val isAllSelected = selectedCategoryFilter.value == "全部"
        // The "全部" filter is excluded before the map lookup. A category with no entry gives null,
        // so it falls through to the clothing picker.
        val isInspirationCategory = !isAllSelected && categoryTypes.value[selectedCategoryFilter.value] == OutfitCategoryType.INSPIRATION
        if (isInspirationCategory) {
            val packageManager = context.packageManager
            val primaryIntent = Intent(Intent.ACTION_PICK).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            var resolved = false
            // ACTION_PICK is launched only if some activity resolves it. Otherwise
            // ACTION_GET_CONTENT with CATEGORY_OPENABLE is launched, and it gets no resolve check.
            if (primaryIntent.resolveActivity(packageManager) != null) {
                pickInspirationImage.launch(primaryIntent)
                resolved = true
            }
            if (!resolved) {
                val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                pickInspirationImage.launch(fallbackIntent)
            }
        } else {
            showClothingPicker.value = true
        }
    }
}
