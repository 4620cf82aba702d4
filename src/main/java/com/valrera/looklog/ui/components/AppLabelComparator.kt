/*
 * Sorts resolved activities alphabetically by their display label, lowercased in the default
 * locale so case differences don't affect order.
 */
package com.valrera.looklog.ui.components

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import java.util.Locale

internal class AppLabelComparator(private val pm: PackageManager) : Comparator<ResolveInfo> {
    override fun compare(a: ResolveInfo, b: ResolveInfo): Int {
        fun label(it: ResolveInfo): String = try {
            it.loadLabel(pm)?.toString()?.lowercase(Locale.getDefault())
        } catch (e: Exception) {
            null
        } ?: (it.activityInfo.packageName + "/" + it.activityInfo.name)

        return compareValues(label(a), label(b))
    }
}
