package com.valrera.looklog

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.work.Configuration
import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.data.DatabaseRepairTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LookLogApplication : Application(), Configuration.Provider {
    // WorkManager starts on first use with this configuration (the auto-backup worker).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    companion object {
        lateinit var instance: LookLogApplication
            private set
    }
    
    // 标记是否需要执行迁移
    var needsMigration = false
        private set
    
    // 应用级协程作用域
    private val applicationScope = CoroutineScope(Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        instance = this
        
        // 检查并设置迁移标志
        checkMigrationStatus()
        
        // 执行数据库修复
        applicationScope.launch(Dispatchers.IO) {
            try {
                DatabaseRepairTool.repairDatabase(applicationContext)
            } catch (e: Exception) {
                Log.e("LookLogApplication", "数据库修复失败", e)
            }
        }
    }
    
    /**
     * 检查是否需要执行图片迁移
     */
    private fun checkMigrationStatus() {
        val sharedPreferences = getSharedPreferences("category_prefs", MODE_PRIVATE)
        
        // 检查是否已经执行过迁移
        val migrationCompleted = sharedPreferences.getBoolean("image_migration_completed", false)
        
        // Once the flag is stored, the database is never opened again for this check.
        if (migrationCompleted) {
            needsMigration = false
            Log.d("LookLogApplication", "图片迁移已完成，跳过")
            return
        }
        
        // 异步检查是否存在需要迁移的旧数据
        applicationScope.launch(Dispatchers.IO) {
            // Written from an IO thread after onCreate returns, so readers right after startup may
            // still see false. A failed check stores nothing, so the next launch checks again.
            needsMigration = hasLegacyDataToMigrate() ?: return@launch
            
            if (needsMigration) {
                Log.i("LookLogApplication", "检测到旧版本数据，需要执行图片迁移")
            } else {
                // 没有旧数据，标记为已完成
                Log.d("LookLogApplication", "未检测到需要迁移的数据，跳过迁移")
                // Stored only when the check found no legacy rows.
                sharedPreferences.edit().putBoolean("image_migration_completed", true).apply()
            }
        }
    }
    
    /**
     * 检查是否存在需要迁移的旧数据
     */
    private suspend fun hasLegacyDataToMigrate(): Boolean? {
        try {
            // 检查Room数据库是否存在
            val databaseFile = getDatabasePath("looklog_database")
            // Checking the file first avoids having getDatabase create an empty database just to
            // count rows.
            if (!databaseFile.exists()) {
                Log.d("LookLogApplication", "数据库文件不存在，无需迁移")
                return false
            }
            
            // 获取数据库中的衣物记录数量
            val db = AppDatabase.getDatabase(this)
            
            // 使用ClothingItemDao查询衣物记录
            val clothingItemDao = db.clothingItemDao()
            
            // 检查是否有ClothingItem数据
            var totalItems = 0
            
            try {
                // 使用getClothingItemCount方法获取数据库中的衣物总数
                // If the count query fails, the method returns null: the check is left undecided.
                totalItems = clothingItemDao.getClothingItemCount()
            } catch (e: Exception) {
                Log.w("LookLogApplication", "查询衣物数量失败: ${e.message}")
                return null
            }
            
            // 如果没有任何ClothingItem数据，不需要迁移
            if (totalItems == 0) {
                Log.d("LookLogApplication", "数据库中没有衣物记录，无需迁移")
                return false
            }
            
            var needsMigrationCount = 0
            
            try {
                // 检查数据库中是否存在未迁移的数据
                needsMigrationCount = clothingItemDao.getItemsWithoutImagePathCount()
            } catch (e: Exception) {
                Log.w("LookLogApplication", "查询需要迁移的记录失败: ${e.message}")
                return null
            }
            
            // Example: 40 items with 3 lacking an image path gives true; a failed query gives null.
            val needsMigration = needsMigrationCount > 0
            
            Log.d("LookLogApplication", "数据库中有 $totalItems 条衣物记录，其中 $needsMigrationCount 条可能需要迁移")
            
            return needsMigration
        } catch (e: Exception) {
            Log.e("LookLogApplication", "检查迁移状态失败: ${e.message}", e)
            // A failure is no answer: the caller leaves migration unmarked.
            return null
        }
    }
    
    /**
     * 获取应用上下文
     */
    val appContext: Context
        get() = applicationContext
    
    /**
     * 标记迁移已完成
     */
    fun markMigrationCompleted() {
        // Sets the flag and the stored preference together so this run and later launches agree.
        needsMigration = false
        val sharedPreferences = getSharedPreferences("category_prefs", MODE_PRIVATE)
        sharedPreferences.edit().putBoolean("image_migration_completed", true).apply()
        Log.d("LookLogApplication", "迁移状态已标记为完成")
    }
}
