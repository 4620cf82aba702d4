/*
 * Accepts any category name, ignoring the argument, and returns true.
 */
package com.valrera.looklog.ui.components

fun alwaysTrue(@Suppress("UNUSED_PARAMETER") categoryName: String): Boolean = true
