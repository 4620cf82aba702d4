package com.valrera.looklog.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valrera.looklog.data.entities.TagEntity
import java.util.Date

// Top-level helpers of the add-clothing screen: reads and writes of the screen's state holders,
// plus the function that starts image cropping.
private fun getPendingImages(pendingImages: State<List<ByteArray>>): List<ByteArray> = pendingImages.value
/**
 * These read-only values come in as State, so this file has no setters for them. The screen's
 * owner alone changes them.
 */
private fun getCurrentImportIndex(currentImportIndex: State<Int>): Int = currentImportIndex.value
private fun getSelectedCategory(selectedCategory: State<String>): String = selectedCategory.value
private fun getBatchProcessingProgress(batchProcessingProgress: State<Int>): Int = batchProcessingProgress.value
private fun getIsBatchProcessing(isBatchProcessing: State<Boolean>): Boolean = isBatchProcessing.value
/**
 * Reading .value from inside composition subscribes the caller to changes, just as a direct read
 * would. Calling these helpers does not bypass Compose's change tracking.
 */
private fun getInputImage(inputImage: MutableState<Bitmap?>): Bitmap? = inputImage.value

/**
 * Writing .value is how the screen updates. Replacing the bitmap here does not recycle the old
 * one.
 */
private fun setInputImage(inputImage: MutableState<Bitmap?>, value: Bitmap?) {
    inputImage.value = value
}

private fun setOutputImage(outputImage: MutableState<Bitmap?>, value: Bitmap?) {
    outputImage.value = value
}

private fun getOutputImage(outputImage: MutableState<Bitmap?>): Bitmap? = outputImage.value
private fun getIsShowingOriginal(isShowingOriginal: MutableState<Boolean>): Boolean = isShowingOriginal.value

private fun setIsShowingOriginal(isShowingOriginal: MutableState<Boolean>, value: Boolean) {
    isShowingOriginal.value = value
}

private fun getIsLoading(isLoading: MutableState<Boolean>): Boolean = isLoading.value

private fun setIsLoading(isLoading: MutableState<Boolean>, value: Boolean) {
    isLoading.value = value
}

private fun getShowCropper(showCropper: MutableState<Boolean>): Boolean = showCropper.value

private fun setShowCropper(showCropper: MutableState<Boolean>, value: Boolean) {
    showCropper.value = value
}

private fun getCropSourceBitmap(cropSourceBitmap: MutableState<Bitmap?>): Bitmap? = cropSourceBitmap.value

private fun setCropSourceBitmap(cropSourceBitmap: MutableState<Bitmap?>, value: Bitmap?) {
    cropSourceBitmap.value = value
}

private fun getCategory(category: MutableState<String>): String = category.value

private fun setCategory(category: MutableState<String>, value: String) {
    category.value = value
}

private fun getPrice(price: MutableState<String>): String = price.value

private fun setPrice(price: MutableState<String>, value: String) {
    price.value = value
}

/**
 * The count is kept both as an Int and as the editable text in wearCountText. The setters here
 * write one field each and never sync the two.
 */
private fun getWearCount(wearCount: MutableState<Int>): Int = wearCount.value

private fun setWearCount(wearCount: MutableState<Int>, value: Int) {
    wearCount.value = value
}

private fun getWearCountText(wearCountText: MutableState<String>): String = wearCountText.value

private fun setWearCountText(wearCountText: MutableState<String>, value: String) {
    wearCountText.value = value
}

private fun getNote(note: MutableState<String>): String = note.value

private fun setNote(note: MutableState<String>, value: String) {
    note.value = value
}

private fun getPurchaseDate(purchaseDate: MutableState<Date>): Date = purchaseDate.value

private fun setPurchaseDate(purchaseDate: MutableState<Date>, value: Date) {
    purchaseDate.value = value
}

private fun getCategories(categories: State<List<String>>): List<String> = categories.value
private fun getGlobalTags(globalTags: State<List<TagEntity>>): List<TagEntity> = globalTags.value
private fun getCategoryTags(categoryTags: MutableState<List<TagEntity>>): List<TagEntity> = categoryTags.value

/**
 * Replaces the whole list rather than mutating it, so Compose sees a new value.
 */
private fun setCategoryTags(categoryTags: MutableState<List<TagEntity>>, value: List<TagEntity>) {
    categoryTags.value = value
}

private fun getIsExpanded(isExpanded: MutableState<Boolean>): Boolean = isExpanded.value

private fun setIsExpanded(isExpanded: MutableState<Boolean>, value: Boolean) {
    isExpanded.value = value
}

private fun getShowCreateTagDialog(showCreateTagDialog: MutableState<Boolean>): Boolean = showCreateTagDialog.value

private fun setShowCreateTagDialog(showCreateTagDialog: MutableState<Boolean>, value: Boolean) {
    showCreateTagDialog.value = value
}

private fun getShowAddCategoryDialog(showAddCategoryDialog: MutableState<Boolean>): Boolean = showAddCategoryDialog.value

private fun setShowAddCategoryDialog(showAddCategoryDialog: MutableState<Boolean>, value: Boolean) {
    showAddCategoryDialog.value = value
}

private fun getNewCategoryText(newCategoryText: MutableState<String>): String = newCategoryText.value

private fun setNewCategoryText(newCategoryText: MutableState<String>, value: String) {
    newCategoryText.value = value
}

private fun getShowDatePicker(showDatePicker: MutableState<Boolean>): Boolean = showDatePicker.value

private fun setShowDatePicker(showDatePicker: MutableState<Boolean>, value: Boolean) {
    showDatePicker.value = value
}

private fun getRemoveBackgroundByDefault(removeBackgroundByDefault: MutableState<Boolean>): Boolean = removeBackgroundByDefault.value

private fun setRemoveBackgroundByDefault(removeBackgroundByDefault: MutableState<Boolean>, value: Boolean) {
    removeBackgroundByDefault.value = value
}

// Crops the processed image unless the original is shown or no processed image exists.
private fun startImageCropping(
    context: Context,
    isShowingOriginal: MutableState<Boolean>,
    outputImage: MutableState<Bitmap?>,
    inputImage: MutableState<Bitmap?>,
    cropSourceBitmap: MutableState<Bitmap?>,
    showCropper: MutableState<Boolean>
) {
    // Prefers the processed image, but uses the input when the original is shown or nothing has
    // been processed yet, so cropping works before any processing has run.
    val imageToCrop = if (getIsShowingOriginal(isShowingOriginal) || getOutputImage(outputImage) == null) {
        getInputImage(inputImage)
    } else {
        getOutputImage(outputImage)
    }

    // When both images are null, neither cropper state changes. Only a short toast is shown.
    if (imageToCrop != null) {
        // The source is set before the cropper is shown, so a cropper that reads this state never
        // opens without a bitmap.
        setCropSourceBitmap(cropSourceBitmap, imageToCrop)
        setShowCropper(showCropper, true)
    } else {
        Toast.makeText(context, "没有可裁剪的图片", Toast.LENGTH_SHORT).show()
    }
}
