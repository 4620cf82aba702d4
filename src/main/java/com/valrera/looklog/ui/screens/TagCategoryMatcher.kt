/*
 * Filters tags by category: tags of other scopes always pass, and CATEGORY tags pass only when the
 * filter is null or listed in their categoryIds.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagScope

internal class TagCategoryMatcher(
    private val normalizedCategoryFilter: String?
) : Function1<TagEntity, Boolean> {

    override fun invoke(tag: TagEntity): Boolean {
        // 如果没有选中具体的单品分类，则按理说是不过滤的
        if (normalizedCategoryFilter == null) return true

        // 如果是 CATEGORY 维度的标签，则只显示那些应用于了当前选中分类的标签
        if (tag.scope == TagScope.CATEGORY) {
            // 安全读取可能为 null 的 categoryIds 集合
            val catIds = tag.categoryIds
            // A null set gives null here, and null == true is false, so such tags are hidden.
            return catIds?.contains(normalizedCategoryFilter) == true
        }
        return true
    }
}
