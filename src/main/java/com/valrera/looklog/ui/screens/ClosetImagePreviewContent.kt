/*
 * Shows a clothing item's picture inside a column, picking the first available source in a fixed
 * order: the full image file if it exists on disk, then the thumbnail file, then the in-memory
 * bitmap, and finally a tinted placeholder. Files are loaded asynchronously through Coil with a
 * crossfade, while the bitmap is drawn directly. Every branch fills the space, clips to 12dp
 * rounded corners and uses Fit scaling, so the whole image stays visible.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.ui.theme.ThemeManager
import java.io.File

/**
 * As an extension on ColumnScope, this can only be called from inside a Column. The context is
 * used only to build the Coil image requests.
 */
@Composable
internal fun ColumnScope.ClosetImagePreviewContent(
    clothingItem: ClothingItem,
    thumbnailPath: String?,
    context: Context
) {
    // The 8dp padding and centred alignment apply to whichever source is chosen below.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        // 添加调试信息
        Log.d("SimpleImagePreview", "imagePath: ${clothingItem.imagePath}")
        // These logs sit in the composition body, so they are written again on every
        // recomposition, not just once.
        Log.d("SimpleImagePreview", "thumbnailPath: $thumbnailPath")
        // Only the nullness of the bitmap is logged, not its size or contents.
        Log.d("SimpleImagePreview", "imageData is null: ${clothingItem.imageData == null}")
        
        // 依次尝试原图、缩略图、内存中的位图，最后显示占位
        if (clothingItem.imagePath != null && File(clothingItem.imagePath!!).exists()) {
            // 使用File路径加载图片，使用ImageRequest
            val request = ImageRequest.Builder(context)
                .data(File(clothingItem.imagePath!!))
                .crossfade(true)
                .build()
            
            // File existence is checked during composition. If the file is removed after the
            // check, this branch stays selected until the next recomposition. The category doubles
            // as the accessibility description.
            AsyncImage(
                model = request,
                contentDescription = clothingItem.category,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Fit
            )
        } else if (thumbnailPath != null && File(thumbnailPath).exists()) {
            // 如果原图不存在，使用缩略图
            val request = ImageRequest.Builder(context)
                .data(File(thumbnailPath))
                .crossfade(true)
                .build()
            
            // Reached only when imagePath is null or its file is missing. Past this branch, the
            // placeholder shows the category's first character, so "Shirt" shows "S" and an empty
            // category shows "?".
            AsyncImage(
                model = request,
                contentDescription = clothingItem.category,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Fit
            )
        } else if (clothingItem.imageData != null) {
            // 使用Bitmap直接显示图片
            Image(
                bitmap = clothingItem.imageData.asImageBitmap(),
                contentDescription = clothingItem.category,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Fit
            )
        } else {
            // 显示默认占位
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (ThemeManager.isDarkTheme()) MaterialTheme.colorScheme.surfaceVariant 
                        else Color.Gray.copy(alpha = 0.1f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // 显示衣物类型的首字符
                Text(
                    text = clothingItem.category.firstOrNull()?.toString() ?: "?",
                    style = MaterialTheme.typography.headlineLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
