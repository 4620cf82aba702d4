package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToggleGroupByTagsAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val groupByTags: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Persists the opposite of the stored value, read inside the edit, so quick taps each
            // flip it. edit suspends, hence the launch.
            context.dataStore.edit { it[GROUP_BY_TAGS_KEY] = !(it[GROUP_BY_TAGS_KEY] ?: false) }
        }
    }
}
