package com.valrera.looklog.viewmodels

private const val KEY_IMAGE_MIGRATION_COMPLETED = "image_migration_completed"

/**
 * Fallback category list, in display order.
 */
private val defaultUserCategories = listOf("上衣", "裤子", "裙子", "外套", "鞋子", "配饰")

private const val PREFS_NAME = "category_prefs"

private const val KEY_CATEGORY_ORDER = "category_order"
