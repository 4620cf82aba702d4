package com.valrera.looklog.ui.screens

// Adapts an (index, item) key function to a key lookup by index alone.
class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * The index must be within the bounds of the list given at construction.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
