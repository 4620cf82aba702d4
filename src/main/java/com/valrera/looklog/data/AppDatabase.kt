package com.valrera.looklog.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.valrera.looklog.data.converters.Converters
import com.valrera.looklog.data.dao.ClothingDetailImageDao
import com.valrera.looklog.data.dao.ClothingItemDao
import com.valrera.looklog.data.dao.ClothingTagRelationDao
import com.valrera.looklog.data.dao.OutfitDao
import com.valrera.looklog.data.dao.TagDao
import com.valrera.looklog.data.dao.TagGroupDao
import com.valrera.looklog.data.dao.TimelineClothingRelationDao
import com.valrera.looklog.data.dao.TimelineImageDao
import com.valrera.looklog.data.entities.ClothingDetailImageEntity
import com.valrera.looklog.data.entities.ClothingItemEntity
import com.valrera.looklog.data.entities.ClothingTagRelation
import com.valrera.looklog.data.entities.OutfitEntity
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagGroupEntity
import com.valrera.looklog.data.entities.TimelineClothingRelation
import com.valrera.looklog.data.entities.TimelineImageEntity

@Database(
    entities = [
        ClothingItemEntity::class,
        ClothingDetailImageEntity::class,
        TagEntity::class,
        TagGroupEntity::class,
        ClothingTagRelation::class,
        OutfitEntity::class,
        TimelineImageEntity::class,
        TimelineClothingRelation::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun clothingItemDao(): ClothingItemDao
    abstract fun clothingDetailImageDao(): ClothingDetailImageDao
    abstract fun tagDao(): TagDao
    abstract fun tagGroupDao(): TagGroupDao
    abstract fun clothingTagRelationDao(): ClothingTagRelationDao
    abstract fun outfitDao(): OutfitDao
    abstract fun timelineImageDao(): TimelineImageDao
    abstract fun timelineClothingRelationDao(): TimelineClothingRelationDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "looklog_database").build().also { INSTANCE = it }
            }
    }
}
