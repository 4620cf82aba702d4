/*
 * Turns a per-item contentType function into a lookup by list index; an index outside items
 * throws.
 */
package com.valrera.looklog.ui.components

public class ItemContentTypeLookup<T>(
  public val contentType: (T) -> Any?,
  public val items: List<T>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
