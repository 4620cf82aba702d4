/*
 * Renders one outfit into a 1200x800 bitmap. The left two-thirds, 800 px, shows the outfit image
 * scaled to fit and centred. The right 400 px column holds a divider and a vertical list of the
 * associated clothing items, each drawn as a small picture above its price.
 * createOutfitDetailImage is the only public entry: it paints the background, then calls
 * drawOutfitSection and drawItemInfoSection, which hands a padded area to drawVerticalItemsList,
 * which sizes the rows and draws each one with drawSimpleClothingItem. Each item picture comes
 * from a fallback chain of the original file, then a thumbnail path, then the in-memory imageData.
 * Nothing is cached, so every call decodes the item files again.
 */
package com.valrera.looklog.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.compose.ui.graphics.asAndroidBitmap
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.OutfitCard
import java.io.File
import kotlin.io.nameWithoutExtension
import kotlin.math.min

object OutfitImageComposer {

    /**
     * 生成包含详细信息的穿搭图（电脑屏幕方向：1200x800横屏）
     */
    fun createOutfitDetailImage(
        context: Context,
        outfit: OutfitCard,
        isDarkTheme: Boolean = false
    ): Bitmap {
        val canvasWidth = 1200  // 电脑屏幕宽度
        val canvasHeight = 800 // 电脑屏幕高度
        
        // 左侧穿搭图占2/3宽度
        val outfitWidth = canvasWidth * 2 / 3
        // With integer maths, 1200 * 2 / 3 = 800 for the outfit area, which leaves 400 for the
        // info column.
        val infoWidth = canvasWidth - outfitWidth
        
        // A new bitmap is made on every call and returned to the caller, who then owns it.
        val bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // 背景
        val backgroundColor = if (isDarkTheme) {
            android.graphics.Color.parseColor("#121212")
        } else {
            android.graphics.Color.WHITE
        }
        canvas.drawColor(backgroundColor)
        
        // 绘制穿搭图（左侧2/3，居中显示）
        drawOutfitSection(canvas, outfit, 0, 0, outfitWidth, canvasHeight)
        
        // 绘制物品信息（右侧1/3，小图在上，价格在下更紧凑）
        drawItemInfoSection(canvas, context, outfit, outfitWidth, 0, infoWidth, canvasHeight, isDarkTheme)
        
        return bitmap
    }
    
    /**
     * 绘制穿搭图区域
     */
    private fun drawOutfitSection(
        canvas: Canvas,
        outfit: OutfitCard,
        x: Int, y: Int, width: Int, height: Int
    ) {
        val outfitBitmap = outfit.image.asAndroidBitmap()
        
        // 使用FIT_CENTER逻辑：完整显示，保持比例，居中
        val scaleX = width.toFloat() / outfitBitmap.width
        val scaleY = height.toFloat() / outfitBitmap.height
        // The smaller ratio keeps the whole image visible: a 1000x2000 image in 800x800 gives
        // scaleX 0.8 and scaleY 0.4, so it is drawn at 400x800 from x=200, y=0. Images smaller
        // than the area are scaled up.
        val scale = minOf(scaleX, scaleY) // 选择较小的缩放比例，确保完整显示
        
        val scaledWidth = (outfitBitmap.width * scale).toInt()
        val scaledHeight = (outfitBitmap.height * scale).toInt()
        
        // 居中位置
        val drawX = x + (width - scaledWidth) / 2
        val drawY = y + (height - scaledHeight) / 2
        
        val destRect = Rect(drawX, drawY, drawX + scaledWidth, drawY + scaledHeight)
        val srcRect = Rect(0, 0, outfitBitmap.width, outfitBitmap.height)
        // Passing null as the paint draws with default settings.
        canvas.drawBitmap(outfitBitmap, srcRect, destRect, null)
    }
    
    /**
     * 绘制物品信息区域
     */
    private fun drawItemInfoSection(
        canvas: Canvas,
        context: Context,
        outfit: OutfitCard,
        x: Int, y: Int, width: Int, height: Int,
        isDarkTheme: Boolean
    ) {
        val textColor = if (isDarkTheme) {
            android.graphics.Color.parseColor("#CCCCCC")
        } else {
            android.graphics.Color.parseColor("#666666")
        }
        
        val accentColor = android.graphics.Color.parseColor("#4CAF50")
        
        // 绘制分割线
        val dividerColor = if (isDarkTheme) {
            android.graphics.Color.parseColor("#333333")
        } else {
            android.graphics.Color.parseColor("#EEEEEE")
        }
        val dividerPaint = Paint().apply {
            color = dividerColor
            strokeWidth = 2f
        }
        // The divider is a vertical line at the column's left edge, x=800, running the full canvas
        // height.
        canvas.drawLine(x.toFloat(), y.toFloat(), x.toFloat(), (y + height).toFloat(), dividerPaint)
        
        // 价格文本画笔
        val pricePaint = Paint().apply {
            color = accentColor
            textSize = 40f
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
        
        // There is a 20 px inset on each side, so the 400 px column leaves 360 px for the items.
        val startX = x + 20f
        val endX = x + width - 20f
        
        // 计算更紧凑的垂直布局：小图在上，价格在下
        val startY = y + 20
        
        // 绘制物品图片和价格（垂直排列）
        val itemsToShow = outfit.associatedClothingItems
        // With no associated items, the column shows only the divider.
        if (itemsToShow.isNotEmpty()) {
            // 每个物品包括图片和价格，垂直排列
            val availableWidth = (endX - startX).toInt()
            // 800 - 40 = 760 px of height, starting at y=20, so there is a 20 px margin top and
            // bottom.
            val availableHeight = height - 40
            
            drawVerticalItemsList(canvas, context, itemsToShow, startX.toInt(), startY, availableWidth, availableHeight, pricePaint)
        }
    }
    
    /**
     * 绘制垂直排列的物品列表（小图在上，价格在下，上下居中）
     */
    private fun drawVerticalItemsList(
        canvas: Canvas,
        context: Context,
        items: List<ClothingItem>,
        x: Int, y: Int, width: Int, height: Int,
        pricePaint: Paint
    ) {
        // Returning early here also prevents the division by itemCount below from running on an
        // empty list.
        if (items.isEmpty()) return
        
        val itemCount = items.size
        val minSpacing = 8  // 最小间距
        val maxSpacing = 15  // 最大间距
        val minItemHeight = 120  // 最小物品高度
        val maxItemHeight = 200  // 最大物品高度
        
        // 1. 计算理想的物品高度（基于可用空间和最小间距）
        val totalSpacing = (itemCount - 1) * minSpacing
        val availableHeightForItems = height - totalSpacing
        val idealItemHeight = availableHeightForItems / itemCount
        // With many items the height drops below the 120 minimum, so the list still fits in height.
        val itemHeight = idealItemHeight.coerceIn(minOf(minItemHeight, idealItemHeight), maxItemHeight)
        
        // 2. 重新计算所需总高度和间距
        val totalItemsHeight = itemCount * itemHeight
        val remainingSpace = height - totalItemsHeight
        // Leftover space is shared out by integer division and clamped to 8..15. With 3 items,
        // (760 - 600) / 2 = 80 becomes 15, giving content of 630 px; with 10 items, 80 / 9 = 8,
        // giving 752 px.
        val spacing = if (itemCount > 1) {
            (remainingSpace / (itemCount - 1)).coerceIn(minSpacing, maxSpacing)
        } else {
            0
        }
        val totalContentHeight = totalItemsHeight + spacing * (itemCount - 1)
        
        // 3. 计算绘制区域的起始Y坐标（上下居中）
        val startY = y + (height - totalContentHeight) / 2
        
        // The rows are centred vertically: 3 items start at 20 + (760 - 630) / 2 = 85, and a
        // single 200 px item starts at 20 + 280 = 300.
        items.forEachIndexed { index, item ->
            val itemY = startY + (itemHeight + spacing) * index
            drawSimpleClothingItem(canvas, context, item, x.toFloat(), itemY.toFloat(), width, itemHeight, pricePaint)
        }
    }
    
    /**
     * 绘制简洁的单个服饰项目（图片在上，价格在下）
     */
    private fun drawSimpleClothingItem(
        canvas: Canvas,
        context: Context,
        item: ClothingItem,
        x: Float, y: Float, width: Int, height: Int,
        pricePaint: Paint
    ) {
        // 计算图片和价格区域
        val textHeight = min(25, height / 5)  // 最多25像素高的文字区域
        // The price strip is capped at 25 px or a fifth of the row: a 200 px row gives 25 for text
        // and 175 for the picture, and a 68 px row gives 13 and 55.
        val imageHeight = height - textHeight
        
        // 绘制图片区域
        val bitmap = loadClothingItemBitmap(context, item)
        bitmap?.let { clothingBitmap ->
            // 保持比例缩放
            val maxWidth = width * 0.98f  // 留一些边距
            val maxHeight = imageHeight * 0.98f
            val scaleX = maxWidth / clothingBitmap.width
            val scaleY = maxHeight / clothingBitmap.height
            // The picture fits within 98% of its box with its aspect ratio kept, and smaller
            // bitmaps are scaled up to fill it.
            val scale = minOf(scaleX, scaleY)
            
            val scaledWidth = (clothingBitmap.width * scale).toInt()
            val scaledHeight = (clothingBitmap.height * scale).toInt()
            
            // The picture is centred horizontally in the row and vertically within the picture
            // area only, not the whole row.
            val drawX = x + (width - scaledWidth) / 2f
            val drawY = y + (imageHeight - scaledHeight) / 2f
            
            val destRect = Rect(drawX.toInt(), drawY.toInt(), (drawX + scaledWidth).toInt(), (drawY + scaledHeight).toInt())
            val srcRect = Rect(0, 0, clothingBitmap.width, clothingBitmap.height)
            canvas.drawBitmap(clothingBitmap, srcRect, destRect, null)
        } ?: run {
            // 如果没有图片，显示类别占位符
            val placeholderSize = min(width, imageHeight) * 0.3f
            val placeholderPaint = Paint().apply {
                color = android.graphics.Color.parseColor("#CCCCCC")
                textSize = placeholderSize.coerceIn(20f, 40f)
                isAntiAlias = true
                typeface = Typeface.DEFAULT
                textAlign = Paint.Align.CENTER
            }
            // This draws the first character of the category, or "?" when the category is empty;
            // adding a third of the text size to the midpoint lowers the baseline so the glyph
            // sits near the middle.
            canvas.drawText(
                item.category.firstOrNull()?.toString() ?: "?",
                x + width / 2f,
                y + imageHeight / 2f + placeholderPaint.textSize / 3f,
                placeholderPaint
            )
        }
        
        // 绘制价格（更小更精致的字体）
        val priceText = "¥${String.format("%.0f", item.price)}"
        // 0.8 of the strip height is clamped to 18..28 px: a 25 px strip gives 20 px text, and a
        // 13 px strip still gives 18 px. The "%.0f" above rounds the price to a whole number using
        // the default locale.
        val maxPriceTextSize = (textHeight * 0.8f).coerceIn(18f, 28f)  // 更小的字体
        val smallPricePaint = Paint().apply {
            color = pricePaint.color
            textSize = maxPriceTextSize
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        // The baseline sits at the middle of the strip below the picture, shifted down by a third
        // of the text size.
        val priceY = y + imageHeight + textHeight / 2f + smallPricePaint.textSize / 3f
        canvas.drawText(
            priceText,
            x + width / 2f,
            priceY,
            smallPricePaint
        )
    }
    
    /**
     * 加载服饰图片
     */
    private fun loadClothingItemBitmap(context: Context, clothingItem: ClothingItem): Bitmap? {
        android.util.Log.e("OutfitImageComposer", "=== 开始加载衣物图片 ===")
        android.util.Log.e("OutfitImageComposer", "衣物ID: ${clothingItem.id}")
        android.util.Log.e("OutfitImageComposer", "衣物类别: ${clothingItem.category}")
        android.util.Log.e("OutfitImageComposer", "imagePath: ${clothingItem.imagePath}")
        
        // A new ImageFileManager is created for each item that is loaded.
        val imageFileManager = ImageFileManager(context)
        
        // The branches are tried in order: an existing original file first, then a thumbnail when
        // only the path is set, and imageData only when imagePath is null.
        return when {
            // 优先使用原始图片文件
            clothingItem.imagePath != null && File(clothingItem.imagePath!!).exists() -> {
                android.util.Log.e("OutfitImageComposer", "使用原始图片文件: ${clothingItem.imagePath}")
                // If the original file exists but cannot be decoded, loading moves on to the
                // thumbnail instead of giving up.
                val bitmap = BitmapFactory.decodeFile(clothingItem.imagePath!!)
                if (bitmap != null) {
                    android.util.Log.e("OutfitImageComposer", "从原始文件成功加载图片，尺寸: ${bitmap.width}x${bitmap.height}")
                    bitmap
                } else {
                    android.util.Log.w("OutfitImageComposer", "原始文件解码失败，尝试缩略图")
                    // 如果原始文件解码失败，尝试缩略图
                    tryThumbnailPath(imageFileManager, clothingItem)
                }
            }
            
            // 使用缩略图文件进行合成
            clothingItem.imagePath != null -> {
                // The path is recorded but the file is gone, so the thumbnail is tried, with
                // imageData as its own fallback.
                android.util.Log.e("OutfitImageComposer", "原图不存在，尝试缩略图")
                tryThumbnailPath(imageFileManager, clothingItem)
            }
            
            // 最后回退到imageData
            else -> {
                android.util.Log.e("OutfitImageComposer", "imagePath为空，回退到imageData")
                fallbackToImageData(clothingItem)
            }
        }
    }
    
    /**
     * 尝试使用缩略图路径
     */
    private fun tryThumbnailPath(imageFileManager: ImageFileManager, clothingItem: ClothingItem): Bitmap? {
        // The thumbnail is looked up by the original file's name without its directory or
        // extension; for example, "/x/abc.jpg" passes "abc".
        val thumbnailPath = clothingItem.imagePath?.let { path ->
            val imageNameRaw = File(path).nameWithoutExtension
            imageFileManager.getThumbnailPath(imageNameRaw)
        }
        return if (thumbnailPath != null && File(thumbnailPath).exists()) {
            android.util.Log.e("OutfitImageComposer", "使用缩略图文件: $thumbnailPath")
            val bitmap = BitmapFactory.decodeFile(thumbnailPath)
            if (bitmap != null) {
                android.util.Log.e("OutfitImageComposer", "从缩略图成功加载图片，尺寸: ${bitmap.width}x${bitmap.height}")
            } else {
                android.util.Log.w("OutfitImageComposer", "缩略图解码失败，回退到imageData")
                // This return leaves the whole function, so a thumbnail that fails to decode never
                // reaches the bitmap line below.
                return fallbackToImageData(clothingItem)
            }
            bitmap
        } else {
            android.util.Log.w("OutfitImageComposer", "缩略图不存在，回退到imageData")
            fallbackToImageData(clothingItem)
        }
    }
    
    /**
     * 回退到imageData
     */
    private fun fallbackToImageData(clothingItem: ClothingItem): Bitmap? {
        android.util.Log.e("OutfitImageComposer", "回退到imageData")
        android.util.Log.e("OutfitImageComposer", "imageData为空: ${clothingItem.imageData == null}")
        // imageData is already an in-memory bitmap; if it is null, drawSimpleClothingItem draws
        // the category placeholder instead.
        val bitmap = clothingItem.imageData
        if (bitmap != null) {
            android.util.Log.e("OutfitImageComposer", "从imageData成功加载图片，尺寸: ${bitmap.width}x${bitmap.height}")
        } else {
            android.util.Log.e("OutfitImageComposer", "imageData也为空，无法加载衣物图片")
        }
        return bitmap
    }
}
