/*
 * A click action that, when invoked, navigates to the clothing_detail route, building the path
 * from the held item's id.
 */
package com.valrera.looklog.ui.screens

import androidx.navigation.NavController
import com.valrera.looklog.model.ClothingItem

class OpenClothingDetailAction(
    private val navController: NavController,
    private val clothing: ClothingItem
) : () -> Unit {
    override fun invoke() {
        navController.navigate("clothing_detail/${clothing.id}")
    }
}
