/*
 * Returns the season's enum constant name as a CharSequence.
 */
package com.valrera.looklog.ui.screens

import com.valrera.looklog.model.Season

internal object SeasonNameTransform : Function1<Season, CharSequence> {
    override fun invoke(value: Season): CharSequence {
        return value.name
    }
}
