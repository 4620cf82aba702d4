/*
 * A function object that ignores its argument and always returns null.
 */
package com.valrera.looklog.ui.screens

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
