/*
 * Enum of tag scopes: global, category-limited, or group-scoped.
 */
package com.valrera.looklog.data.entities

/**
 * 标签作用域。
 * - GLOBAL：全局标签。
 * - CATEGORY：品类标签，限定于指定品类。
 */
enum class TagScope {
    GLOBAL,
    CATEGORY,
    GROUP_SCOPED
}
