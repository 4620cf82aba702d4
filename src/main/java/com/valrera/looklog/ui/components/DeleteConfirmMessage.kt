/*
 * Builds the delete prompt, placing the category name between corner brackets.
 */
package com.valrera.looklog.ui.components

fun getDeleteConfirmMessage(category: String): String = "确定要删除「$category」分类吗？"
