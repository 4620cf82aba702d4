/*
 * Binds one tag to a delete callback, so invoking this no-argument function passes that tag to the
 * callback.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagEntity

/** 拖动排序标签行：删除回调。 */
internal class TagRowDeleteClick(
    private val onDelete: (TagEntity) -> Unit,
    private val tag: TagEntity
) : () -> Unit {
    override fun invoke() = onDelete(tag)
}
