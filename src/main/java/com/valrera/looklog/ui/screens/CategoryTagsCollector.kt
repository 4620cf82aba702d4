package com.valrera.looklog.ui.screens

import androidx.compose.runtime.MutableState
import com.valrera.looklog.data.entities.TagEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores every emitted list of category tags in the given state.
 */
internal class CategoryTagsCollector(
  private val categoryTagsState: MutableState<List<TagEntity>>
) : FlowCollector<List<TagEntity>> {
  /**
   * Each emission replaces the previous list in the state wholesale, so an empty list clears the
   * shown tags.
   */
  override suspend fun emit(value: List<TagEntity>) {
    setCategoryTags(categoryTagsState, value)
  }
}
