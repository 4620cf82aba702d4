/*
 * Supplies a key function that returns null for every item, whatever it is.
 */
package com.valrera.looklog.ui.components

public object DefaultItemKey : Function1<Any?, Any?> {
  override operator fun invoke(item: Any?): Any? = null
}
