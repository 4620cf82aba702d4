/*
 * Maps a list index to the key that key computes for that item.
 */
package com.valrera.looklog.ui.components

public class ItemKeyLookup<T>(
  public val key: (T) -> Any,
  public val items: List<T>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])
}
