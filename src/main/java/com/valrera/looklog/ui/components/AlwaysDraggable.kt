/*
 * Drag predicate that lets every key be dragged, whatever its value.
 */
package com.valrera.looklog.ui.components

fun alwaysDraggable(key: String): Boolean {
    return true // 所有项都允许拖拽
}
