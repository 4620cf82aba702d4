/*
 * Saves outfit cards through the DAO. Each card's image is kept as a file on disk and its clothing
 * layout as a JSON string. On write, toEntity saves the bitmap with ImageStorageUtil and
 * serializes the transforms, and only then calls the DAO. On read, toOutfitCard loads that file or
 * draws a placeholder, matches the stored clothing IDs against the clothing repository's items and
 * parses the JSON. allOutfits rebuilds every card whenever the outfit table or the clothing list
 * emits, so cards reflect clothing edits without a new outfit query.
 */
package com.valrera.looklog.data.repository

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.valrera.looklog.data.dao.OutfitDao
import com.valrera.looklog.data.entities.OutfitEntity
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.ClothingTransform
import com.valrera.looklog.model.OutfitCard
import com.valrera.looklog.utils.ImageStorageUtil
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * context supplies filesDir and the storage calls for image files; clothingRepository is the only
 * source used to turn stored clothing IDs back into full items.
 */
class OutfitRepository(
    private val outfitDao: OutfitDao,
    private val clothingRepository: ClothingRepository,
    private val context: Context
) {    private val imageSubDir = "outfit_images"

    // 获取所有穿搭并自动关联衣服
    val allOutfits: Flow<List<OutfitCard>> = combine(
        outfitDao.getAllOutfits(),
        clothingRepository.allClothingItems
    ) { outfitEntities, allClothingItems ->
        outfitEntities.map { entity ->
            entity.toOutfitCard(allClothingItems)
        }
    }

    // 获取所有分类
    val allCategories: Flow<List<String>> = outfitDao.getAllCategories()

    // 根据ID获取穿搭
    suspend fun getOutfitById(id: UUID): OutfitCard? {
        // A missing row returns null without reading clothing at all; otherwise one snapshot of
        // the clothing flow is taken with first() instead of collecting it.
        return outfitDao.getOutfitById(id)?.let { entity ->
            try {
                // 需要获取所有衣服来关联
                val allClothingItems = clothingRepository.allClothingItems.first()
                entity.toOutfitCard(allClothingItems)
            } catch (e: Exception) {
                // Any exception from the snapshot or from the conversion on the line above lands
                // here. The card is then rebuilt with no associated clothing, so the image is
                // loaded a second time.
                android.util.Log.e("OutfitRepository", "获取衣物信息失败", e)
                entity.toOutfitCard(emptyList())
            }
        }
    }

    // 插入穿搭
    suspend fun insertOutfit(outfitCard: OutfitCard) {
        android.util.Log.d("OutfitRepository", "=== 开始插入穿搭到数据库 ===")
        android.util.Log.d("OutfitRepository", "穿搭ID: ${outfitCard.id}")
        android.util.Log.d("OutfitRepository", "穿搭名称: ${outfitCard.name}")
        
        // Building the entity already writes the image file. If that save fails,
        // IllegalStateException propagates and the DAO insert never runs.
        val entity = outfitCard.toEntity()
        android.util.Log.d("OutfitRepository", "Entity创建完成，图片路径: ${entity.imagePath}")
        
        outfitDao.insertOutfit(entity)
        android.util.Log.d("OutfitRepository", "=== 穿搭插入数据库完成 ===")
    }

    // 更新穿搭
    suspend fun updateOutfit(outfitCard: OutfitCard) {
        // 获取旧穿搭信息以删除旧图片
        val oldEntity = outfitDao.getOutfitById(outfitCard.id)
        // The old row must be read before this call, because toEntity saves the new image file as
        // a side effect.
        val newEntity = outfitCard.toEntity()
        
        // 如果图片路径发生变化，删除旧图片
        if (oldEntity?.imagePath != null && oldEntity.imagePath != newEntity.imagePath) {
            // Deletion only happens when the stored path changed. When the paths match, deleting
            // would remove the file toEntity just wrote.
            deleteImageFile(oldEntity.imagePath)
        }
        
        outfitDao.updateOutfit(newEntity)
    }

    // 删除穿搭
    suspend fun deleteOutfit(outfitCard: OutfitCard) {
        // The file path is recomputed from the ID by getImagePath rather than taken from the
        // card's imagePath, so it follows the on-disk naming.
        outfitDao.deleteOutfitById(outfitCard.id)
        // 删除图片文件
        deleteImageFile(getImagePath(outfitCard.id))
    }

    // 获取穿搭数量
    suspend fun getOutfitCount(): Int = outfitDao.getOutfitCount()

    // Entity转OutfitCard (需要传入所有衣服列表以获取完整的衣服数据)
    private fun OutfitEntity.toOutfitCard(allClothingItems: List<ClothingItem>): OutfitCard {
        android.util.Log.d("OutfitRepository", "=== 开始转换穿搭实体到领域模型 ===")
        android.util.Log.d("OutfitRepository", "穿搭ID: ${this.id}")
        android.util.Log.d("OutfitRepository", "穿搭名称: ${this.name}")
        android.util.Log.d("OutfitRepository", "存储的图片路径: ${this.imagePath}")
          // 检查图片文件是否存在并加载
        val imageFile = File(this.imagePath)
        android.util.Log.d("OutfitRepository", "图片文件存在: ${imageFile.exists()}")
        android.util.Log.d("OutfitRepository", "图片文件绝对路径: ${imageFile.absolutePath}")
        android.util.Log.d("OutfitRepository", "图片文件大小: ${if (imageFile.exists()) imageFile.length() else "文件不存在"}")
        
        // A null result here is not an error. It makes the card use the placeholder bitmap further
        // down.
        val bitmap = loadBitmapFromFile(this.imagePath)
        android.util.Log.d("OutfitRepository", "加载的bitmap是否为空: ${bitmap == null}")
        bitmap?.let { bmp ->
            android.util.Log.d("OutfitRepository", "bitmap尺寸: ${bmp.width}x${bmp.height}")
            // The pixel check is only for logging and has no effect on the card that is returned.
            android.util.Log.d("OutfitRepository", "bitmap是否包含可见像素: ${checkBitmapHasVisiblePixels(bmp)}")
        }
          // 根据关联的衣服ID获取完整的衣服对象
        val associatedClothing = this.associatedClothingItemIds.mapNotNull { clothingId ->
            allClothingItems.find { it.id == clothingId }
        }
        
        // 解析变换信息
        val clothingTransforms = try {
            // An empty string, which serializeClothingTransforms returns when it fails, skips
            // parsing and yields no transforms.
            if (this.clothingTransformsJson.isNotEmpty()) {
                parseClothingTransforms(this.clothingTransformsJson)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            android.util.Log.e("OutfitRepository", "解析变换信息失败", e)
            emptyList()
        }
        
        // 确保图片总是有效，如果加载失败则使用占位符
        val finalImage = bitmap?.asImageBitmap() ?: createPlaceholderBitmap().asImageBitmap()
          android.util.Log.d("OutfitRepository", "最终使用${if (bitmap != null) "加载的图片" else "占位符图片"}")
        android.util.Log.d("OutfitRepository", "最终ImageBitmap尺寸: ${finalImage.width}x${finalImage.height}")
        android.util.Log.d("OutfitRepository", "=== 穿搭实体转换完成 ===")
        
        // imagePath is the stored path even when image is the placeholder, so the two can differ.
        return OutfitCard(
            id = this.id,
            image = finalImage,
            imagePath = this.imagePath,  // Pass the imagePath
            name = this.name,
            associatedClothingItems = associatedClothing,
            clothingTransforms = clothingTransforms,
            category = this.category
        )
    }    // OutfitCard转Entity
    /**
     * Both insert and update go through this method, so every save rewrites the image file before
     * the entity exists.
     */
    private fun OutfitCard.toEntity(): OutfitEntity {
        android.util.Log.d("OutfitRepository", "=== 开始将OutfitCard转换为Entity ===")
        android.util.Log.d("OutfitRepository", "转换穿搭ID: ${this.id}")
        android.util.Log.d("OutfitRepository", "ImageBitmap尺寸: ${this.image.width}x${this.image.height}")
        
        // 将ImageBitmap转换为本地文件存储并获取路径
        val imagePath = saveImageToFile(image.asAndroidBitmap(), id)
        android.util.Log.d("OutfitRepository", "图片保存完成，路径: $imagePath")
        
        // 序列化变换信息
        val transformsJson = serializeClothingTransforms(clothingTransforms)
        android.util.Log.d("OutfitRepository", "变换信息序列化完成")
        
        // Only clothing IDs are stored. On read, IDs that are no longer in the clothing list are
        // dropped by mapNotNull, so a deleted item silently disappears from the outfit.
        val entity = OutfitEntity(
            id = this.id,
            name = this.name,
            imagePath = imagePath,
            associatedClothingItemIds = this.associatedClothingItems.map { it.id }, // 只存储衣服ID
            clothingTransformsJson = transformsJson,
            category = this.category
        )
        
        android.util.Log.d("OutfitRepository", "=== OutfitCard转换Entity完成 ===")
        return entity
    }
    
    // 序列化变换信息为JSON字符串
    private fun serializeClothingTransforms(transforms: List<ClothingTransform>): String {
        // Each transform becomes one object with five keys and the UUID as a string. An empty list
        // gives "[]", not "", so an empty string only ever comes from the catch below.
        return try {
            val jsonArray = JSONArray()
            transforms.forEach { transform ->
                val jsonObject = JSONObject().apply {
                    put("clothingItemId", transform.clothingItemId.toString())
                    put("offsetX", transform.offsetX)
                    put("offsetY", transform.offsetY)
                    put("scale", transform.scale)
                    put("rotation", transform.rotation)
                }
                jsonArray.put(jsonObject)
            }
            jsonArray.toString()
        } catch (e: Exception) {
            // The empty string is what toOutfitCard checks for, and it reads back as no
            // transforms.
            android.util.Log.e("OutfitRepository", "序列化变换信息失败", e)
            ""
        }
    }
    
    // 从JSON字符串解析变换信息
    private fun parseClothingTransforms(json: String): List<ClothingTransform> {
        return try {
            // One bad element aborts the whole list, not just that entry. Malformed JSON, a
            // missing key or an invalid UUID all end in an empty list.
            val jsonArray = JSONArray(json)
            val transforms = mutableListOf<ClothingTransform>()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // Values are read back as doubles and narrowed to Float. For example, an offsetX
                // stored as 12.5 returns as 12.5f.
                val transform = ClothingTransform(
                    clothingItemId = UUID.fromString(jsonObject.getString("clothingItemId")),
                    offsetX = jsonObject.getDouble("offsetX").toFloat(),
                    offsetY = jsonObject.getDouble("offsetY").toFloat(),
                    scale = jsonObject.getDouble("scale").toFloat(),
                    rotation = jsonObject.getDouble("rotation").toFloat()
                )
                transforms.add(transform)
            }
            transforms
        } catch (e: Exception) {
            android.util.Log.e("OutfitRepository", "解析变换信息失败", e)
            emptyList()
        }
    }

    /**
     * 保存穿搭图片
     */
    private fun saveImageToFile(bitmap: Bitmap, outfitId: UUID): String {
        android.util.Log.d("OutfitRepository", "=== 开始保存穿搭图片 ===")
        android.util.Log.d("OutfitRepository", "穿搭ID: $outfitId")
        android.util.Log.d("OutfitRepository", "输入bitmap尺寸: ${bitmap.width}x${bitmap.height}")
        
        // 保持PNG格式以支持透明背景
        val fileName = "$imageSubDir/$outfitId"
        android.util.Log.d("OutfitRepository", "目标文件名: $fileName")
          // The utility returns the saved path or null. Null turns into IllegalStateException,
          // which also aborts the insert or update that called toEntity. The returned path, not
          // fileName, is what gets stored.
          val savedPath = ImageStorageUtil.saveOutfitBitmapToFile(context, bitmap, fileName)
            ?: run {
                android.util.Log.e("OutfitRepository", "保存穿搭图片失败: $outfitId")
                throw IllegalStateException("无法保存穿搭图片")
            }
        
        android.util.Log.d("OutfitRepository", "穿搭图片已保存为PNG格式（支持透明背景）: $savedPath")
        
        // 验证保存的文件
        val savedFile = File(savedPath)
        android.util.Log.d("OutfitRepository", "保存的文件存在: ${savedFile.exists()}")
        android.util.Log.d("OutfitRepository", "保存的文件大小: ${savedFile.length()}")
        android.util.Log.d("OutfitRepository", "=== 穿搭图片保存完成 ===")
        
        return savedPath
    }

    /**
     * 从文件加载图片
     */
    private fun loadBitmapFromFile(imagePath: String): android.graphics.Bitmap? {
        android.util.Log.d("OutfitRepository", "=== 开始从文件加载图片 ===")
        android.util.Log.d("OutfitRepository", "图片路径: $imagePath")
        
        val result = ImageStorageUtil.loadBitmapFromFile(imagePath)
        android.util.Log.d("OutfitRepository", "加载结果: ${if (result != null) "成功" else "失败"}")
        result?.let {
            android.util.Log.d("OutfitRepository", "加载的图片尺寸: ${it.width}x${it.height}")
        }
        android.util.Log.d("OutfitRepository", "=== 图片加载完成 ===")
        
        return result
    }

    /**
     * 删除图片文件
     */
    private fun deleteImageFile(imagePath: String?) {
        // Null or empty paths are ignored, for example when an old row had no image path.
        if (!imagePath.isNullOrEmpty()) {
            ImageStorageUtil.deleteImageFile(imagePath)
        }
    }

    /**
     * 获取图片文件路径（真实存储位置）
     */
    private fun getImagePath(outfitId: UUID): String {
        val filesDir = context.filesDir
        // The .png name is tried first. If it does not exist, the .jpg path is returned whether or
        // not that file exists. For ID abc, that is filesDir/outfit_images/abc.png if present,
        // otherwise filesDir/outfit_images/abc.jpg.
        val pngFile = File(filesDir, "$imageSubDir${File.separator}${outfitId}.png")
        return if (pngFile.exists()) {
            pngFile.toString()
        } else {
            File(filesDir, "$imageSubDir${File.separator}${outfitId}.jpg").toString()
        }
    }    /**
     * 创建占位符图片（当外部图片加载失败时使用）
     */
    private fun createPlaceholderBitmap(): android.graphics.Bitmap {
        // The placeholder is a 200×200 transparent bitmap with a light gray 4 px outline. The
        // rectangle runs from 20 to 180 on each axis, so the stroke covers roughly 18–22 and
        // 178–182.
        val bitmap = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.TRANSPARENT)
        
        val paint = android.graphics.Paint()
        paint.color = android.graphics.Color.LTGRAY
        paint.style = android.graphics.Paint.Style.STROKE
        paint.strokeWidth = 4f
        canvas.drawRect(20f, 20f, 180f, 180f, paint)
        
        return bitmap
    }

    // 更新分类
    suspend fun updateCategory(oldCategory: String, newCategory: String) {
        // Renaming happens entirely in the DAO. No image files or JSON are touched.
        outfitDao.updateCategory(oldCategory, newCategory)
    }

    // 获取某分类下的穿搭数量
    suspend fun getCountByCategory(category: String): Int {
        return outfitDao.getCountByCategory(category)
    }

    /**
     * 检查Bitmap是否包含可见像素
     */
    private fun checkBitmapHasVisiblePixels(bitmap: android.graphics.Bitmap): Boolean {
        val width = bitmap.width
        val height = bitmap.height
        
        // 检查几个采样点
        for (y in 0 until height step 10) { // 每隔10个像素检查一次
            for (x in 0 until width step 10) {
                val pixel = bitmap.getPixel(x, y)
                val alpha = android.graphics.Color.alpha(pixel)
                // Any alpha above zero counts as visible, even a nearly transparent one. The first
                // hit ends the scan.
                if (alpha > 0) {
                    return true // 发现可见像素
                }
            }
        }
        return false // 整个Bitmap都是透明的
    }
}
