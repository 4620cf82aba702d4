/*
 * Saves a tagged clothing item through ClothingRepository and TagRepository, built over the app's
 * Room database, then reads it back and edits it, all inside runBlocking. Tags are created first
 * because the item refers to them by id. The links are checked both through the item's own tag set
 * and through the tag repository.
 */
package com.valrera.looklog

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.data.entities.TagScope
import com.valrera.looklog.data.repository.ClothingRepository
import com.valrera.looklog.data.repository.TagRepository
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.Season
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Room round trip through AppDatabase.getDatabase and the repositories ClosetViewModel builds. */
@RunWith(RobolectricTestRunner::class)
class ClothingDataTest {
    @After fun reset() = resetAppSingletons()

    @Test
    fun itemWithTagsIsSavedEditedAndReadBack() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val db = AppDatabase.getDatabase(app)
        val clothing = ClothingRepository(db.clothingItemDao(), db.clothingTagRelationDao(), app)
        val tags = TagRepository(db.tagDao(), db.tagGroupDao(), db.clothingTagRelationDao(), app)
        val red = tags.createTag(TagEntity(name = "红色", scope = TagScope.GLOBAL)).getOrThrow()
        val warm = tags.createTag(TagEntity(name = "保暖", scope = TagScope.GLOBAL)).getOrThrow()
        // A second tag with a name that already exists comes back as a failed Result rather than
        // throwing.
        assertTrue(tags.createTag(TagEntity(name = "红色", scope = TagScope.GLOBAL)).isFailure)

        val item = ClothingItem(category = "外套", price = 300.0, imagePath = "clothing_images/a.jpg",
            tags = mutableSetOf(red.id, warm.id), seasons = setOf(Season.WINTER), note = "羊毛")
        clothing.addClothingItemAsync(item)
        // first() takes the flow's current value, which must already hold exactly the one saved
        // item.
        val saved = clothing.allClothingItems.first().single()
        // Comparing lists of fields checks all six at once, and the failure message shows both
        // lists in full.
        assertEquals(listOf(item.id, "外套", 300.0, setOf(red.id, warm.id), setOf(Season.WINTER), "羊毛"),
            listOf(saved.id, saved.category, saved.price, saved.tags, saved.seasons, saved.note))
        assertEquals(setOf("红色", "保暖"), tags.getTagsForClothing(item.id).map { it.name }.toSet())

        // An edit as ClosetViewModel saves it: the row first (tag links survive), then the tags.
        clothing.updateClothingItem(saved.copy(wearCount = 2))
        assertEquals(setOf(red.id, warm.id), clothing.getClothingItemById(item.id)!!.tags)
        tags.updateClothingTags(item.id, listOf(warm.id))
        val edited = clothing.getClothingItemById(item.id)!!
        // The wear count from the row update and the single tag from the tag update must both be
        // present after the second step.
        assertEquals(2 to setOf(warm.id), edited.wearCount to edited.tags)
    }
}
