/*
 * Another private function object that does nothing when invoked.
 */
package com.valrera.looklog.ui.screens

private object FullscreenImageDialogNoOpSecond : () -> Unit {
    override fun invoke() {}
}
