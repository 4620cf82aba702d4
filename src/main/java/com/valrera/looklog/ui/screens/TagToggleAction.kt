/*
 * Wraps a tag and view model as a no-argument function, usable as a chip's onClick.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.viewmodels.ClosetViewModel

/**
 * TagChip 的 onClick：切换该 tag 的筛选状态
 */
internal class TagToggleAction(
    private val viewModel: ClosetViewModel,
    private val tag: com.valrera.looklog.data.entities.TagEntity
) : (() -> Unit) {
    /**
     * Uses the tag given at construction, not any later tag.
     */
    override fun invoke() {
        viewModel.toggleTagFilter(tag.id)
    }
}
