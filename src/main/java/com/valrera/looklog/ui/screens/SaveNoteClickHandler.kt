/*
 * Saves the edited note of one timeline image when invoked as a click handler. The save runs in a
 * coroutine on the given scope, writes the description through the view model, then updates the
 * shared Compose states. The saving flag frames the call so the button shows its spinner, and
 * failures go to hasError and errorMessage.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.repository.TimelineImageRepository
import com.valrera.looklog.viewmodels.TimelineViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveNoteClickHandler(
    private val scope: CoroutineScope,
    private val noteText: MutableState<String>,
    private val timelineViewModel: TimelineViewModel,
    private val timelineImage: TimelineImageRepository.TimelineImage,
    private val context: Context,
    private val isSavingNote: MutableState<Boolean>,
    private val savedNoteSnapshot: MutableState<String>,
    private val refreshTrigger: MutableState<Int>,
    private val isNoteExpanded: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>,
    private val errorMessage: MutableState<String>
) : () -> Unit {
    internal fun save() {
        // Trimmed before launching, so the saved value is the text at click time; for example, "
        // hi \n" becomes "hi".
        val noteToSave = noteText.value.trim()
        scope.launch {
            isSavingNote.value = true
            try {
                timelineViewModel.updateTimelineDescription(timelineImage.id, noteToSave)
                noteText.value = noteToSave
                savedNoteSnapshot.value = noteToSave
                refreshTrigger.value += 1  // 触发刷新
                // A note counted as more than one line stays expanded; a single-line note
                // collapses.
                isNoteExpanded.value = countNoteLines(noteToSave) > 1
                Toast.makeText(context, "备注已保存", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e("TimelineDetail", "保存备注失败", e)
                hasError.value = true
                errorMessage.value = "保存备注失败: ${e.message}"
            } finally {
                // Runs on success, failure and cancellation, so the spinner is always cleared.
                isSavingNote.value = false
            }
        }
    }

    override fun invoke(): Unit = save()
}
