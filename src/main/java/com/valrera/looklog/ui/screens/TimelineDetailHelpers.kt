/*
 * Helpers for the timeline detail screen: a note line counter, a note text setter and
 * applyOutfitCardUpdate, which saves a canvas result for one timeline image. That function runs in
 * the given coroutine scope, writes the new bitmap and transforms, then adds and removes clothing
 * links and adjusts wear counts against associatedClothingIds. On success it stores the new ids,
 * bumps refreshTrigger and shows a toast; any exception goes to the log, hasError and errorMessage
 * instead.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asAndroidBitmap
import com.valrera.looklog.data.repository.TimelineImageRepository
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.OutfitCard
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.TimelineViewModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 备注的行数，空备注为 0 行。 */
internal fun countNoteLines(note: String): Int = if (note.isEmpty()) 0 else note.lines().size

/** 输入备注时写入 noteText。 */
internal class NoteTextChangeHandler(
    private val noteText: MutableState<String>
) : (String) -> Unit {
    /**
     * Called on every keystroke; the text is stored unchanged.
     */
    override fun invoke(text: String) {
        noteText.value = text
    }
}

/**
 * 用画布保存的穿搭更新这条记录的图片和变换；画布上新加的衣物建立关联并计一次穿着，
 * 去掉的衣物取消关联并减一次穿着。
 */
internal fun applyOutfitCardUpdate(
    coroutineScope: CoroutineScope,
    timelineViewModel: TimelineViewModel,
    imageId: UUID,
    context: Context,
    associatedClothingIds: MutableState<List<UUID>>,
    closetViewModel: ClosetViewModel,
    allClothingItems: List<ClothingItem>,
    refreshTrigger: MutableState<Int>,
    hasError: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    outfitCard: OutfitCard,
    sourceType: TimelineImageRepository.TimelineImageSourceType
) {
    coroutineScope.launch {
        try {
            // The image is written first, so if this throws no clothing link or wear count
            // changes.
            timelineViewModel.updateTimelineImageWithBitmap(imageId, outfitCard.image.asAndroidBitmap(), sourceType, outfitCard.clothingTransforms)
            val oldIds = associatedClothingIds.value
            // Set differences decide the work: with old [a, b] and new [b, c], c is linked and
            // counted as worn once, a is unlinked, and b is left alone.
            val newIds = outfitCard.associatedClothingItems.map { it.id }
            (newIds - oldIds.toSet()).forEach { id ->
                timelineViewModel.associateClothingWithTimelineImage(imageId, id)
                closetViewModel.incrementWearCount(id)
            }
            (oldIds - newIds.toSet()).forEach { id ->
                timelineViewModel.removeClothingAssociation(imageId, id)
                // The count is lowered only when the passed-in snapshot shows wearCount above 0;
                // an id missing from allClothingItems counts as 0 and is skipped.
                if ((allClothingItems.find { it.id == id }?.wearCount ?: 0) > 0) {
                    closetViewModel.decrementWearCount(id)
                }
            }
            // Reached only when every call above succeeded; after an exception the state keeps the
            // old ids, while links already changed stay changed.
            associatedClothingIds.value = newIds
            // Incrementing refreshTrigger reruns the detail screen's LaunchedEffect keyed on it,
            // which reloads the image.
            refreshTrigger.value += 1
            Toast.makeText(context, "穿搭已更新", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("TimelineDetail", "更新穿搭失败", e)
            hasError.value = true
            // The exception's message is appended to the text shown in the screen's error dialog.
            errorMessage.value = "更新穿搭失败: ${e.message}"
        }
    }
}
