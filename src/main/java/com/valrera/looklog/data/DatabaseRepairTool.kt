/*
 * Finds timeline_images rows whose imageData blob is over a size limit and overwrites those blobs
 * with a generated placeholder JPEG. repairDatabase opens the file read-write, passes the handle
 * to the scan, and closes it afterwards, so every helper that receives db runs while it is still
 * open. The scan first collects ids, then measures each blob with its own query, then updates the
 * oversized rows one at a time. If the scan throws an SQLiteException, a single bulk UPDATE with
 * the same limit is tried instead. Exceptions are logged at each level rather than rethrown.
 */
package com.valrera.looklog.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 数据库修复工具，用于检测和修复可能导致应用崩溃的图片数据问题
 */
object DatabaseRepairTool {
    private const val TAG = "DatabaseRepairTool"
    /**
     * The same name is passed to Room in recreateDatabase, so both refer to one file in the app's
     * database directory.
     */
    private const val DATABASE_NAME = "looklog_database"
    /**
     * Multiplied by 1000 to get the byte threshold, so the limit is 800,000 bytes. The logs divide
     * by 1024 instead, so a 900,000-byte blob is reported as 878KB.
     */
    private const val MAX_BITMAP_SIZE = 800  // 最大图片大小（KB）
    
    /**
     * 执行数据库修复
     * @param context 应用上下文
     */
    suspend fun repairDatabase(context: Context) = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "开始检查数据库图片大小问题")
            
            // 获取数据库文件
            val dbFile = context.getDatabasePath(DATABASE_NAME)
            // OPEN_READWRITE lacks the create flag, so openDatabase would fail on a missing file;
            // returning here skips that failure.
            if (!dbFile.exists()) {
                Log.d(TAG, "数据库文件不存在，无需修复")
                return@withContext
            }
            
            // 打开数据库进行检查
            val db = SQLiteDatabase.openDatabase(
                dbFile.absolutePath, 
                null, 
                SQLiteDatabase.OPEN_READWRITE
            )
            
            // The inner try ties the close in finally to a handle that opened successfully. A
            // failure in openDatabase itself falls to the outer catch, where there is nothing to
            // close.
            try {
                // 识别并修复问题图片
                identifyAndRepairLargeImages(db, context)
                
            } catch (e: Exception) {
                Log.e(TAG, "修复过程中出错", e)
            } finally {
                db.close()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "数据库修复失败", e)
        }
    }
    
    /**
     * 识别并修复过大的图片数据
     */
    private suspend fun identifyAndRepairLargeImages(db: SQLiteDatabase, context: Context) = withContext(Dispatchers.IO) {
        // Only SQLiteException triggers the bulk fallback. Other exceptions propagate to
        // repairDatabase, which logs them.
        try {
            // 获取所有图片记录
            val allIds = mutableListOf<String>()
            
            // 从timeline_images表获取所有记录ID
            val cursor = db.query(
                "timeline_images", 
                arrayOf("id"), 
                null, null, null, null, null
            )
            
            // use closes the cursor even when reading throws. If the id column is missing, allIds
            // stays empty and the method returns below. Ids are read as text and later passed as
            // bind arguments.
            cursor.use {
                val idIndex = it.getColumnIndex("id")
                if (idIndex >= 0) {
                    while (it.moveToNext()) {
                        allIds.add(it.getString(idIndex))
                    }
                }
            }
            
            if (allIds.isEmpty()) {
                Log.d(TAG, "未发现图片记录")
                return@withContext
            }
            
            Log.d(TAG, "找到 ${allIds.size} 个图片记录，开始逐个检查")
            
            // 检查每个图片大小
            val problematicIds = mutableListOf<String>()
            
            // Each size is read with a separate query, so a failing row only skips that id and
            // does not abort the scan. Such a SQLiteException is caught inside the loop and never
            // reaches the fallback.
            for (id in allIds) {
                try {
                    // 单独查询每张图片的大小
                    val checkCursor = db.rawQuery(
                        "SELECT length(imageData) AS size FROM timeline_images WHERE id = ?",
                        arrayOf(id)
                    )
                    
                    checkCursor.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val sizeIndex = cursor.getColumnIndex("size")
                            if (sizeIndex >= 0) {
                                val size = cursor.getInt(sizeIndex)
                                // length() on a BLOB counts bytes, and the comparison is strict,
                                // so a blob of exactly 800,000 bytes is kept.
                                if (size > MAX_BITMAP_SIZE * 1000) {
                                    Log.d(TAG, "发现过大图片: ID=$id, 大小=${size/1024}KB")
                                    problematicIds.add(id)
                                } else {
                                    Log.d(TAG, "正常大小图片: ID=$id, 大小=${size/1024}KB")
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failed size read says nothing of the image, so the row is left as it is.
                    Log.e(TAG, "检查图片大小出错 ID=$id，跳过", e)
                }
            }
            
            // 修复问题图片
            if (problematicIds.isNotEmpty()) {
                Log.d(TAG, "发现 ${problematicIds.size} 个过大图片，开始替换")
                replaceLargeImages(db, problematicIds, context)
            } else {
                Log.d(TAG, "未发现过大图片，无需修复")
            }
        } catch (e: SQLiteException) {
            Log.e(TAG, "查询出错，可能数据库已经损坏", e)
            // 如果查询出错，可能数据库已经损坏，尝试其他修复方法
            tryAlternativeRepair(db, context)
        }
    }
    
    /**
     * 替换过大图片为占位图
     */
    private fun replaceLargeImages(db: SQLiteDatabase, problematicIds: List<String>, context: Context) {
        // The placeholder is encoded once, and the same byte array is written to every flagged
        // row.
        try {
            // 创建占位图
            val placeholderBitmap = createPlaceholderImage()
            val outputStream = ByteArrayOutputStream()
            placeholderBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            val placeholderData = outputStream.toByteArray()
            
            // 替换问题图片
            for (id in problematicIds) {
                try {
                    // 更新timeline_images表中的图片
                    val whereClause = "id = ?"
                    val whereArgs = arrayOf(id)
                    
                    val values = android.content.ContentValues().apply {
                        put("imageData", placeholderData)
                    }
                    
                    // update returns the number of rows changed. A result of 0, such as when the
                    // row was deleted after the scan, logs nothing and is not treated as an error.
                    val updated = db.update("timeline_images", values, whereClause, whereArgs)
                    if (updated > 0) {
                        Log.d(TAG, "已替换过大图片为占位图: ID=$id")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "替换图片失败: $id", e)
                }
            }
            
            // 完成
            Log.d(TAG, "图片修复完成，已替换 ${problematicIds.size} 个过大图片为占位图")
            
        } catch (e: Exception) {
            Log.e(TAG, "替换图片过程中发生错误", e)
        }
    }
    
    /**
     * 尝试其他修复方法
     */
    private fun tryAlternativeRepair(db: SQLiteDatabase, context: Context) {
        // Runs against the handle already open in repairDatabase, which closes it after this
        // returns.
        try {
            Log.d(TAG, "尝试替代修复方法...")
            
            // 创建一张替代图片
            val placeholderBitmap = createPlaceholderImage()
            val outputStream = ByteArrayOutputStream()
            placeholderBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            val placeholderData = outputStream.toByteArray()
            
            // 尝试更新过大的图片记录
            val whereClause = "length(imageData) > ?"
            
            // One statement replaces every blob over the limit at once. The threshold is bound as
            // an argument rather than written into the SQL text.
            db.execSQL("UPDATE timeline_images SET imageData = ? WHERE $whereClause", arrayOf<Any>(placeholderData, MAX_BITMAP_SIZE * 1000))
            
            Log.d(TAG, "已修复可能导致崩溃的图片记录")
            
        } catch (e: Exception) {
            Log.e(TAG, "替代修复方法失败", e)
        }
    }
    
    /**
     * 创建占位图
     */
    private fun createPlaceholderImage(): Bitmap {
        val width = 400
        val height = 400
        // RGB_565 uses two bytes per pixel and has no alpha, which is enough for a white canvas
        // with black text.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.WHITE)
        
        val paint = android.graphics.Paint().apply {
            color = android.graphics.Color.BLACK
            textSize = 30f
            textAlign = android.graphics.Paint.Align.CENTER
            isAntiAlias = true
        }
        
        canvas.drawText("图片已被修复", width / 2f, height / 2f - 20f, paint)
        canvas.drawText("原图太大无法加载", width / 2f, height / 2f + 20f, paint)
        
        return bitmap
    }
    
    /**
     * 重建数据库结构
     */
    private fun recreateDatabase(context: Context) {
        // Copies the current file into the app's files directory before building Room with
        // destructive migration allowed. The built database is closed at once.
        Log.d(TAG, "尝试重建数据库结构")
        
        val dbFile = context.getDatabasePath(DATABASE_NAME)
        val backupFile = File(context.filesDir, "${DATABASE_NAME}_backup")
        
        try {
            // 备份原数据库
            dbFile.copyTo(backupFile, overwrite = true)
            Log.d(TAG, "已备份原始数据库")
            
            // 以允许破坏性迁移的方式构建数据库
            val db = androidx.room.Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                DATABASE_NAME
            ).fallbackToDestructiveMigration() // 允许破坏性迁移
                .build()
            
            db.close()
            
            Log.d(TAG, "数据库结构已重建")
            
        } catch (e: Exception) {
            Log.e(TAG, "重建数据库失败", e)
        }
    }
}
