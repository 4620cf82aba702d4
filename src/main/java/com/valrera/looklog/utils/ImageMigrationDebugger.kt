/*
 * Builds plain-text diagnostic reports about clothing images kept under the app's private files
 * directory and compares them with the image paths stored in the Room database. Each report method
 * moves to the IO dispatcher, appends lines to a StringBuilder, logs the result at debug level and
 * returns it. The two database checks each build their own Room instance on "looklog_database" and
 * close it in finally, so calls need no setup or set order. Stored paths are read as relative to
 * filesDir, in the form "clothing_images/<name>".
 */
package com.valrera.looklog.utils

import android.content.Context
import android.util.Log
import androidx.room.Room
import com.valrera.looklog.data.AppDatabase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * 图片迁移调试工具类
 */
class ImageMigrationDebugger(private val context: Context) {
    
    private val imageFileManager = ImageFileManager(context)
    /**
     * Shared by every report for timestamps; the pattern's digits follow the device's default
     * locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    
    /**
     * 检查图片迁移状态
     */
    suspend fun checkMigrationStatus(): String = withContext(Dispatchers.IO) {
        val report = StringBuilder()
        report.appendLine("=== 图片迁移状态检查报告 ===")
        report.appendLine("检查时间: ${dateFormat.format(Date())}")
        report.appendLine()
        
        // Kept nullable outside the try so finally closes it only if the build succeeded.
        var database: AppDatabase? = null
        try {
            // 获取数据库实例
            database = Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "looklog_database"
            ).build()
            
            // 检查数据库中的服装数据
            val allItems = database.clothingItemDao().getAllClothingItems().first()
            // first() takes one emission of the DAO flow as a snapshot and then stops collecting.
            report.appendLine("数据库中的衣物总数: ${allItems.size}")
            
            // isNullOrEmpty counts both null and "" as no path, so the two filtered counts always
            // add up to the total.
            val itemsWithPath = allItems.filter { !it.imagePath.isNullOrEmpty() }
            val itemsWithoutPath = allItems.filter { it.imagePath.isNullOrEmpty() }
            
            report.appendLine("有图片路径的衣物: ${itemsWithPath.size}")
            report.appendLine("没有图片路径的衣物: ${itemsWithoutPath.size}")
            report.appendLine()
            
            // 检查文件系统中的图片
            val imageDir = File(context.filesDir, "clothing_images")
            report.appendLine("图片文件夹存在: ${imageDir.exists()}")
            
            // When the folder is missing, the valid, invalid and orphan sections are all left out
            // of the report.
            if (imageDir.exists()) {
                // listFiles returns null on an I/O error or a non-directory; the empty fallback
                // makes the count read 0 instead of failing.
                val imageFiles = imageDir.listFiles() ?: emptyArray()
                report.appendLine("文件系统中的图片文件数: ${imageFiles.size}")
                
                val totalSize = imageFiles.sumOf { it.length() }
                report.appendLine("图片文件总大小: ${formatFileSize(totalSize)}")
                report.appendLine()
                
                // 检查数据库路径与文件系统的一致性
                var validPaths = 0
                var invalidPaths = 0
                
                itemsWithPath.forEach { item ->
                    val imagePath = item.imagePath!!
                    // Resolved against filesDir, so a stored "clothing_images/a.jpg" is looked up
                    // at filesDir/clothing_images/a.jpg; the earlier filter ensures the path is
                    // neither null nor empty.
                    val imageFile = File(context.filesDir, imagePath)
                    if (imageFile.exists()) {
                        validPaths++
                    } else {
                        invalidPaths++
                        report.appendLine("无效路径: ${item.imagePath} (衣物ID: ${item.id})")
                    }
                }
                
                report.appendLine("有效图片路径: $validPaths")
                report.appendLine("无效图片路径: $invalidPaths")
                report.appendLine()
                
                // 检查孤立的图片文件
                val orphanedFiles = mutableListOf<String>()
                // A set of the exact stored strings, used for membership tests on each file.
                val validImagePaths = itemsWithPath.mapNotNull { it.imagePath }.toSet()
                
                imageFiles.forEach { file ->
                    val relativePath = "clothing_images/${file.name}"
                    // A file is orphaned when no item stores exactly "clothing_images/<name>"; a
                    // path stored in any other form will not match.
                    if (!validImagePaths.contains(relativePath)) {
                        orphanedFiles.add(file.name)
                    }
                }
                
                if (orphanedFiles.isNotEmpty()) {
                    report.appendLine("孤立文件 (${orphanedFiles.size}个):")
                    orphanedFiles.forEach { fileName ->
                        report.appendLine("  - $fileName")
                    }
                }
            }
            
        } catch (e: Exception) {
            // The partial report is kept and the footer is still appended after an error.
            report.appendLine("检查过程中发生错误: ${e.message}")
            Log.e("ImageMigrationDebugger", "Error during migration check", e)
        } finally {
            // Closed on every path, so this separately built instance never stays open.
            database?.close()
        }
        
        report.appendLine()
        report.appendLine("=== 检查完成 ===")
        
        val result = report.toString()
        Log.d("ImageMigrationDebugger", result)
        result
    }
    
    /**
     * 列出所有图片文件的详细信息
     */
    suspend fun listAllImageFiles(): String = withContext(Dispatchers.IO) {
        val report = StringBuilder()
        report.appendLine("=== 图片文件详细列表 ===")
        
        val imageDir = File(context.filesDir, "clothing_images")
        if (!imageDir.exists()) {
            report.appendLine("图片文件夹不存在")
            // Returns before the Log.d call, so this short report is not logged.
            return@withContext report.toString()
        }
        
        val imageFiles = imageDir.listFiles() ?: emptyArray()
        report.appendLine("文件夹路径: ${imageDir.absolutePath}")
        report.appendLine("文件总数: ${imageFiles.size}")
        report.appendLine()
        
        // Sorted by name because listFiles gives no fixed order.
        imageFiles.sortedBy { it.name }.forEach { file ->
            report.appendLine("文件名: ${file.name}")
            report.appendLine("  大小: ${formatFileSize(file.length())}")
            // lastModified is milliseconds since the epoch, or 0 when unknown.
            report.appendLine("  修改时间: ${dateFormat.format(Date(file.lastModified()))}")
            report.appendLine("  完整路径: ${file.absolutePath}")
            report.appendLine()
        }
        
        val result = report.toString()
        Log.d("ImageMigrationDebugger", result)
        result
    }
    
    /**
     * 检查备份表的状态
     */
    suspend fun checkBackupTableStatus(): String = withContext(Dispatchers.IO) {
        val report = StringBuilder()
        report.appendLine("=== 备份表状态检查 ===")
        
        var database: AppDatabase? = null
        try {
            database = Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "looklog_database"
            ).build()
            
            // 检查备份表是否存在
            val cursor = database.openHelper.writableDatabase.query(
                "SELECT name FROM sqlite_master WHERE type='table' AND name='clothing_images_backup'"
            )
            
            // The sqlite_master query returns a row only when the table exists.
            if (cursor.moveToFirst()) {
                report.appendLine("备份表存在: 是")
                // Closed before the count query opens a second cursor.
                cursor.close()
                
                // 检查备份表中的数据量
                val countCursor = database.openHelper.writableDatabase.query(
                    "SELECT COUNT(*) FROM clothing_images_backup"
                )
                
                if (countCursor.moveToFirst()) {
                    // COUNT(*) yields one row with one column, read at index 0.
                    val count = countCursor.getInt(0)
                    report.appendLine("备份表中的记录数: $count")
                }
                countCursor.close()
                
            } else {
                report.appendLine("备份表存在: 否")
                cursor.close()
            }
            
        } catch (e: Exception) {
            // Errors here go only into the report, which is still logged below, with no separate
            // Log.e.
            report.appendLine("检查备份表时发生错误: ${e.message}")
        } finally {
            database?.close()
        }
        
        val result = report.toString()
        Log.d("ImageMigrationDebugger", result)
        result
    }
    
    /**
     * 获取图片文件夹的完整路径
     */
    fun getImageDirectoryPath(): String {
        // Same location the checks inspect; the folder is not created here.
        val imageDir = File(context.filesDir, "clothing_images")
        return imageDir.absolutePath
    }
    
    /**
     * 格式化文件大小
     */
    private fun formatFileSize(bytes: Long): String {
        return when {
            // Example: 1536 bytes gives "1.50 KB" and 3,145,728 gives "3.00 MB"; String.format
            // uses the default locale, so the decimal separator may be a comma.
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> String.format("%.2f KB", bytes / 1024.0)
            else -> String.format("%.2f MB", bytes / 1024.0 / 1024.0)
        }
    }
}
