/*
 * A private function object whose invocation does nothing at all.
 */
package com.valrera.looklog.ui.screens

private object FullscreenImageDialogNoOpFirst : () -> Unit {
    override fun invoke() {}
}
