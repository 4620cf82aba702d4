/*
 * A popUpTo option block that keeps the target destination itself on the back stack.
 */
package com.valrera.looklog.ui.screens

import androidx.navigation.PopUpToBuilder

internal val popUpToNotInclusive: PopUpToBuilder.() -> Unit = {
    inclusive = false
}
