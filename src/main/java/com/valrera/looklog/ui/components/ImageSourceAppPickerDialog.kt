/*
 * Shows a modal bottom sheet that lists the activities able to supply an image and reports the one
 * the user taps. It asks the package manager for activities matching an ACTION_PICK image intent
 * and an ACTION_GET_CONTENT openable image intent. It merges the results by package/class key,
 * sorts them by label and draws one clickable row per activity. A tap calls onChosen but does not
 * close the sheet; closing goes through onDismiss.
 */
package com.valrera.looklog.ui.components

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * currentComponent is compared with ComponentName.flattenToString(), so it must be in that
 * "package/class" form for a row to get the check mark.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageSourceAppPickerDialog(
    onDismiss: () -> Unit,
    onChosen: (ComponentName) -> Unit,
    currentComponent: String? = null, // 当前已记住的 componentName（可选）
    title: String = "选择图片来源应用"
) {
    val context = LocalContext.current
    // Intents used to probe for image-capable apps
    val pickIntent = remember { Intent(Intent.ACTION_PICK).apply { type = "image/*" } }
    // Both intents are remembered so the same instances survive recomposition, which keeps the
    // resolveList keys stable and avoids querying again.
    val getContentIntent = remember {
        Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
    }

    // 加载所有可处理 image 的应用（包含隐式 Intent 能匹配到的应用集合）
    val pm = context.packageManager
    // Any exception during the queries yields an empty list, which makes the sheet show the "no
    // app found" message instead.
    val resolveList = remember(pickIntent, getContentIntent) {
        try {
            val byComponent = mutableMapOf<String, ResolveInfo>()
            fun addFrom(list: List<ResolveInfo>) {
                for (ri in list) {
                    // An activity matching both intents is keyed once, and the first ResolveInfo
                    // wins; because the pick results are added first, the ACTION_PICK entry is
                    // kept.
                    val key = ri.activityInfo.packageName + "/" + ri.activityInfo.name
                    if (!byComponent.containsKey(key)) byComponent[key] = ri
                }
            }
            // API 33 added the ResolveInfoFlags overload; older versions use the int-flag
            // overload. MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents,
            // which is how startActivity would resolve them.
            val pickList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(pickIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(pickIntent, PackageManager.MATCH_DEFAULT_ONLY)
            }
            addFrom(pickList)
            val getContentList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(getContentIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(getContentIntent, PackageManager.MATCH_DEFAULT_ONLY)
            }
            addFrom(getContentList)
            byComponent.values.toList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // 简单的 BottomSheet
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Infer a friendlier label from the package name when no label is given.
            fun inferFriendlyLabel(packageName: String, fallback: String?): String? {
                // A non-null fallback is always returned as is, so the keyword checks only pick
                // the default text when there is no label. For example, "com.example.files" with a
                // null label gives "文件".
                val lower = packageName.lowercase(Locale.getDefault())
                // File keywords are checked before gallery keywords, so a package such as
                // "com.x.photofiles" with no label resolves to "文件".
                if (listOf("documentsui", "file", "files", "explorer", "documents").any { lower.contains(it) }) {
                    return fallback ?: "文件"
                }
                if (listOf("gallery", "photos", "album", "photo").any { lower.contains(it) }) {
                    return fallback ?: "相册"
                }
                return fallback ?: "应用"
            }

            Text(text = title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(8.dp))

            if (resolveList.isEmpty()) {
                Text(text = "未找到可用的图片应用")
            } else {
                // compute sorted list once (memoized), ordered by app label
                val sortedList = remember(resolveList) { resolveList.sortedBy { it.loadLabel(pm).toString() } }

                // The 480dp cap makes a long list scroll inside the sheet instead of growing it.
                LazyColumn(modifier = Modifier.heightIn(max = 480.dp)) {
                    items(sortedList) { ri ->
                        val packageName = ri.activityInfo.packageName
                        val component = ComponentName(packageName, ri.activityInfo.name)
                        val label = inferFriendlyLabel(packageName, ri.loadLabel(pm)?.toString()) ?: packageName
                        // Only an exact string match marks a row, so a null currentComponent marks
                        // none.
                        val selected = component.flattenToString() == currentComponent
                        Text(
                            text = if (selected) "$label ✓" else label,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onChosen(component) }
                                .padding(vertical = 12.dp)
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
