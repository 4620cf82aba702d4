/*
 * A name-change callback that discards every value it receives.
 */
package com.valrera.looklog.ui.screens

private val ignoreTagName: (String) -> Unit = { }
