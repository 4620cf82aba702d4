/*
 * Index-based key lookup that applies key to items[index]; out-of-range indexes throw.
 */
package com.valrera.looklog.ui.screens

class ItemKeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
