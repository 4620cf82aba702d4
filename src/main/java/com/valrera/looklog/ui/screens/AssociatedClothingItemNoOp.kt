/*
 * A shared function object that does nothing when invoked.
 */
package com.valrera.looklog.ui.screens

internal object AssociatedClothingItemNoOp : () -> Unit {
    override fun invoke() {}
}
