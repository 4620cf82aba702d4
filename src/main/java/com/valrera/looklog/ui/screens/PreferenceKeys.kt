/*
 * Declares the app's settings DataStore as a Context extension, along with the typed keys for each
 * stored value. Every screen that reads or writes a setting goes through these constants. The
 * string passed to each key is the name actually persisted, so changing it leaves the old value
 * unread.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

// The app's one preferences file; every setting below lives in it.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

// 外观
val THEME_MODE_KEY = stringPreferencesKey("theme_mode")

// 衣橱显示设置
val SHOW_CATEGORY_KEY = booleanPreferencesKey("show_category")
val SHOW_COST_PER_WEAR_KEY = booleanPreferencesKey("show_cost_per_wear")
val SHOW_SEASON_STATUS_KEY = booleanPreferencesKey("show_season_status")
val SHOW_WEAR_COUNT_KEY = booleanPreferencesKey("show_wear_count")
val SHOW_PRICE_KEY = booleanPreferencesKey("show_price")
val SHOW_NOTE_KEY = booleanPreferencesKey("show_note")
val SHOW_PURCHASE_DATE_KEY = booleanPreferencesKey("show_purchase_date")

// 衣橱筛选、排序与视图
val IS_LIST_MODE_KEY = booleanPreferencesKey("is_list_mode")
val GROUP_BY_TAGS_KEY = booleanPreferencesKey("group_by_tags")
/**
 * Several seasons share one string value, so the writer and the reader must agree on how they are
 * joined.
 */
val SELECTED_SEASONS_KEY = stringPreferencesKey("selected_seasons")
/**
 * Sort and filter choices are kept as plain strings, and a stored value only works if the reading
 * code still recognises it.
 */
val SORT_CRITERIA_KEY = stringPreferencesKey("sort_criteria")
val SORT_ORDER_KEY = stringPreferencesKey("sort_order")
val TAG_FILTER_MODE_KEY = stringPreferencesKey("tag_filter_mode")
val BACKUP_HINT_DISMISSED_KEY = booleanPreferencesKey("backup_hint_dismissed")

// 添加衣物（AddClothingScreen 直接按此名称读取）
val REMOVE_BACKGROUND_BY_DEFAULT_KEY = booleanPreferencesKey("remove_background_by_default")
val PREFERRED_IMAGE_PICKER_COMPONENT_KEY = stringPreferencesKey("preferred_image_picker_component")

// 自动备份
val AUTO_BACKUP_ENABLED_KEY = booleanPreferencesKey("auto_backup_enabled")
/**
 * The backup location is stored as a string and must be parsed back into a Uri before use.
 */
val AUTO_BACKUP_URI_KEY = stringPreferencesKey("auto_backup_uri")
val AUTO_BACKUP_LAST_COUNT_KEY = intPreferencesKey("auto_backup_last_count")
val AUTO_BACKUP_LAST_TIME_KEY = longPreferencesKey("auto_backup_last_time")
