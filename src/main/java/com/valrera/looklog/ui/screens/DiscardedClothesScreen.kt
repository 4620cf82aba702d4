/*
 * Shows, in a two-column grid, every clothing item whose isInSeason flag is false, taken from the
 * view model's full item flow. When no item qualifies, a centred message replaces the grid.
 * Tapping a card opens that item's detail page; the wear button is hidden and its callback does
 * nothing.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valrera.looklog.ui.components.ClothingItemCard
import com.valrera.looklog.viewmodels.ClosetViewModel

/**
 * 断舍离衣物：已移出衣橱（isInSeason 为 false）的衣物，点击打开衣物详情。
 */
@Composable
fun DiscardedClothesScreen(navController: NavController, viewModel: ClosetViewModel) {
    val allItems by viewModel.allClothingItems.collectAsState()
    // The filter runs again on every recomposition, so an item whose isInSeason turns true leaves
    // this screen as soon as the flow emits the change.
    val discarded = allItems.filter { !it.isInSeason }
    Scaffold(topBar = { TopAppBar(title = { Text("断舍离衣物") }) }) { padding ->
        if (discarded.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { Text("还没有断舍离的衣物") }
        } else {
            // Both the grid and the empty message take the scaffold padding, so neither sits under
            // the top bar.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by id lets the grid keep each card's state when items move or leave.
                // Compose lazy layouts require these keys to be unique, so two items sharing an id
                // would fail.
                items(discarded, key = { it.id }) { item ->
                    ClothingItemCard(
                        clothingItem = item,
                        onClick = { OpenClothingDetailAction(navController, it)() },
                        onIncreaseWearCount = {},
                        showWearButton = false,
                    )
                }
            }
        }
    }
}
