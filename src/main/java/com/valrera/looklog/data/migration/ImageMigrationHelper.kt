/*
 * Moves clothing images out of BLOBs in the clothing_images_backup table and into image files,
 * then writes each file path into clothing_items.imagePath. migrateImages first reads every backup
 * blob into a map keyed by item id. It then decodes and saves each one through ImageFileManager
 * and updates its row with raw SQL. It drops the backup table only when nothing failed.
 * cleanupUnusedImages separately gathers the image paths that clothing items still reference and
 * hands that set to ImageFileManager. Each public method runs on the IO dispatcher and builds and
 * closes its own Room instance on the looklog_database file.
 */
package com.valrera.looklog.data.migration

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log

import androidx.room.Room

import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.utils.ImageFileManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class ImageMigrationHelper(private val context: Context) {
    
    private val imageFileManager = ImageFileManager(context)
    
    /**
     * Reads blobs from clothing_images_backup, writes each as a file, stores its path in
     * clothing_items, then drops the backup once every item has moved. Failures of single items are
     * counted and logged, not thrown; their blobs stay in the backup.
     */
    suspend fun migrateImages() = withContext(Dispatchers.IO) {
        try {
            Log.d("ImageMigration", "Starting image migration from backup table...")
            
            // 获取数据库实例
            val database = Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "looklog_database"
            ).build()
            
            // 从备份表中获取所有包含图片数据的记录
            val imageDataMap = getImageDataFromBackupTable(database.openHelper.writableDatabase)
            
            var migratedCount = 0
            var failedCount = 0
            
            imageDataMap.forEach { (itemId, imageData) ->
                try {
                    // 将字节数据转换为Bitmap
                    val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                    if (bitmap != null) {
                        // 保存为文件
                        val filePath = imageFileManager.saveImage(bitmap, itemId)
                        // A null path means the file was not written, so no UPDATE is issued for
                        // this item.
                        if (filePath != null) {
                            // 更新数据库（使用原生SQL）
                            updateImagePath(database.openHelper.writableDatabase, itemId, filePath)
                            migratedCount++
                            Log.d("ImageMigration", "Migrated image for item $itemId")
                        } else {
                            failedCount++
                            Log.e("ImageMigration", "Failed to save image for item $itemId")
                        }
                    } else {
                        failedCount++
                        Log.e("ImageMigration", "Failed to decode image for item $itemId")
                    }
                } catch (e: Exception) {
                    failedCount++
                    Log.e("ImageMigration", "Error migrating item $itemId: ${e.message}")
                }
            }
            
            // 全部图片迁移成功时删除备份表
            if (migratedCount > 0 && failedCount == 0) {
                try {
                    database.openHelper.writableDatabase.execSQL("DROP TABLE IF EXISTS clothing_images_backup")
                    Log.d("ImageMigration", "Backup table dropped successfully")
                } catch (e: Exception) {
                    // A failed drop is only logged, and the migration still completes normally.
                    Log.w("ImageMigration", "Failed to drop backup table: ${e.message}")
                }
            }
            
            Log.d("ImageMigration", "Migration completed. Migrated: $migratedCount, Failed: $failedCount")
            
            database.close()
        } catch (e: Exception) {
            Log.e("ImageMigration", "Migration failed: ${e.message}")
            // Failures outside the per-item loop, such as reading the backup table, reach the
            // caller after being logged.
            throw e
        }
    }
    
    /**
     * Returns an empty map when the table is missing; a read that throws is passed on, so no partial
     * map is taken as complete.
     */
    private fun getImageDataFromBackupTable(database: androidx.sqlite.db.SupportSQLiteDatabase): Map<String, ByteArray> {
        val imageDataMap = mutableMapOf<String, ByteArray>()
        
        try {
            // 检查备份表是否存在
            val tableExistsCursor = database.query("SELECT name FROM sqlite_master WHERE type='table' AND name='clothing_images_backup'")
            // moveToFirst returns true only when sqlite_master has a row with that table name.
            val tableExists = tableExistsCursor.moveToFirst()
            tableExistsCursor.close()
            
            if (!tableExists) {
                Log.d("ImageMigration", "No backup table found, migration may have been completed already")
                return imageDataMap
            }
            
            // 从备份表获取图片数据
            val cursor = database.query("SELECT id, imageData FROM clothing_images_backup WHERE imageData IS NOT NULL")
            
            cursor.use {
                while (cursor.moveToNext()) {
                    val itemId = cursor.getString(0)
                    val imageData = cursor.getBlob(1)
                    // If two rows share an id, the later row read overwrites the earlier one in
                    // the map.
                    if (imageData != null) {
                        imageDataMap[itemId] = imageData
                    }
                }
            }
            
            Log.d("ImageMigration", "Found ${imageDataMap.size} images to migrate")
        } catch (e: Exception) {
            Log.e("ImageMigration", "Error reading backup table: ${e.message}")
            throw e
        }
        
        return imageDataMap
    }
    
    private fun updateImagePath(database: androidx.sqlite.db.SupportSQLiteDatabase, itemId: String, filePath: String) {
        try {
            // Values are bound as arguments rather than spliced into the SQL. If no clothing item
            // has this id, the UPDATE changes no row and raises no error, so the caller still
            // counts it as migrated.
            database.execSQL(
                "UPDATE clothing_items SET imagePath = ? WHERE id = ?",
                arrayOf(filePath, itemId)
            )
        } catch (e: Exception) {
            Log.e("ImageMigration", "Error updating image path for $itemId: ${e.message}")
            throw e
        }
    }
    
    /**
     * Unlike migrateImages, any error here is only logged and never rethrown.
     */
    suspend fun cleanupUnusedImages() = withContext(Dispatchers.IO) {
        try {
            // 获取数据库实例
            val database = Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "looklog_database"
            ).build()
            
            // 收集所有衣物正在使用的图片路径
            val usedPaths = mutableSetOf<String>()
            // first() takes the current list; Room's flow never completes, so collect would never return.
            database.clothingItemDao().getAllClothingItems().first().let { items ->
                items.forEach { item ->
                    item.imagePath?.let { usedPaths.add(it) }
                }
            }
            
            // 清理未使用的图片
            imageFileManager.cleanupUnusedImages(usedPaths)
            
            database.close()
        } catch (e: Exception) {
            Log.e("ImageMigration", "Cleanup failed: ${e.message}")
        }
    }
}
