/*
 * Renders an editable note field for a timeline detail screen, backed by state that the caller
 * owns. The text is read from noteText, and edits go through a NoteTextChangeHandler. That handler
 * is remembered with noteText as the key, so it is rebuilt only when a different state object is
 * passed in. The field is disabled while isSavingNote is true, which blocks edits during a save.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Declared as an extension on AnimatedVisibilityScope, so it can only be called from inside an
 * animated-visibility content block.
 */
@Composable
fun AnimatedVisibilityScope.TimelineDetailNoteContent(
    noteText: MutableState<String>,
    isSavingNote: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(8.dp))
        // The rounded surfaceVariant box draws the visible background, and the 4dp padding insets
        // the field inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
                .padding(4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // All container and border colors are transparent, so only the box behind shows
            // through. The field spans three to six lines and is at least 120dp tall.
            OutlinedTextField(
                value = noteText.value,
                onValueChange = remember(noteText) { NoteTextChangeHandler(noteText) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                enabled = !isSavingNote.value,
                placeholder = { Text("添加备注...") },
                maxLines = 6,
                minLines = 3,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                    disabledBorderColor = Color.Transparent
                )
            )
        }
    }
}
