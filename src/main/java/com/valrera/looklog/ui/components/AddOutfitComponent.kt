/*
 * Adds an outfit entry for a chosen date from one of four sources: a gallery pick, a camera
 * capture, closet items composed on a canvas, or a previously saved outfit card. Remembered
 * boolean states act as a small state machine. The source dialog shows first, and each of its
 * buttons hides it and then either starts an activity-result launcher or opens a picker; while the
 * canvas flag is set, the canvas replaces all dialogs. Results go to
 * TimelineViewModel.addTimelineImage; composed and saved outfits also link clothing and raise wear
 * counts through ClosetViewModel. launchCamera and createImageUri insert a MediaStore row before
 * TakePicture runs, because TakePicture needs a target URI.
 */
package com.valrera.looklog.ui.components

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.valrera.looklog.data.repository.TimelineImageRepository.TimelineImage
import com.valrera.looklog.data.repository.TimelineImageRepository.TimelineImageSourceType
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.OutfitCard
import com.valrera.looklog.ui.screens.OutfitCanvasScreen
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.OutfitViewModel
import com.valrera.looklog.viewmodels.TimelineViewModel
import java.io.File
import java.time.LocalDate

/**
 * Hosts the whole add flow. selectedDate stamps every timeline image it creates, and the emptiness
 * of allClothingItems and savedOutfits decides whether the closet and outfit buttons open a picker
 * or only show a toast and close.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddOutfitComponent(
    selectedDate: LocalDate,
    timelineViewModel: TimelineViewModel,
    closetViewModel: ClosetViewModel,
    outfitViewModel: OutfitViewModel,
    allClothingItems: List<ClothingItem>,
    savedOutfits: List<OutfitCard>,
    onDismiss: () -> Unit,
) {
    // Used for toasts, the camera permission check and the contentResolver calls that create or
    // delete the capture entry.
    val context = LocalContext.current
    // collectAsState without an initial value reads StateFlow values, so a change in either flow
    // recomposes this function and refreshes the merged category list below.
    val categories by outfitViewModel.categories.collectAsState()
    val categoryTypes by outfitViewModel.categoryTypes.collectAsState()

    // Builds an ordered, duplicate-free list: the predefined categories minus "全部" come first,
    // then any categoryTypes key not already present. For example, categories ["全部","A","B"] and
    // keys {"B","C"} give ["A","B","C"]. Because remember is keyed on both inputs, the
    // derivedStateOf is rebuilt whenever either flow emits.
    val selectableCategories = remember(categories, categoryTypes) {
        derivedStateOf {
            val list = mutableListOf<String>()
            val predefined = categories.filter { it != "全部" }
            for (item in predefined) {
                if (!list.contains(item)) {
                    list.add(item)
                }
            }
            val typeCats = categoryTypes.keys
            for (cat in typeCats) {
                if (!list.contains(cat)) {
                    list.add(cat)
                }
            }
            list
        }
    }

    // An empty merged list is replaced by a single fallback entry, so the canvas always receives
    // at least one category and firstOrNull below never yields null in practice.
    val effectiveCategories = if (selectableCategories.value.isEmpty()) {
        listOf("日常")
    } else {
        selectableCategories.value
    }

    // Starts as true, so the component opens straight into the source choice.
    val showAddSourceDialog = remember { mutableStateOf(true) }
    val showClothingPicker = remember { mutableStateOf(false) }
    val showOutfitCanvas = remember { mutableStateOf(false) }
    val showOutfitPicker = remember { mutableStateOf(false) }
    val showSaveDialog = remember { mutableStateOf(false) }
    // rememberSaveable keeps the capture URI if the activity is recreated while the camera app is
    // in front. The flags around it use plain remember, so they reset in that case.
    val tempPhotoUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Closet items ticked in the picker. The same list pre-fills the canvas and, after saving,
    // drives the clothing links and wear-count increments.
    val selectedClothingItems = remember { mutableStateOf<List<ClothingItem>>(emptyList()) }
    // Carries the canvas result from the moment the canvas closes until a save button or cancel in
    // the save dialog consumes it.
    val pendingOutfitCard = remember { mutableStateOf<OutfitCard?>(null) }

    // The ACTION_PICK intent from the gallery button returns the chosen image's content URI in
    // result.data.data, and that URI is stored with the GALLERY source type.
    val pickMedia = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data
            if (uri != null) {
                timelineViewModel.addTimelineImage(
                    uri,
                    selectedDate,
                    TimelineImageSourceType.GALLERY,
                )
            }
        }
        // Runs for every result code, so a cancelled pick also closes the component.
        onDismiss()
    }

    // TakePicture writes the photo into the URI passed to launch and reports only a Boolean. The
    // URI is therefore read back from tempPhotoUri, which launchCamera sets just before launching.
    val takePictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success) {
            val uri = tempPhotoUri.value
            if (uri != null) {
                timelineViewModel.addTimelineImage(
                    uri,
                    selectedDate,
                    TimelineImageSourceType.CAMERA,
                )
            }
        } else {
            Log.d("AddOutfitComponent", "Photo capture failed or cancelled.")
            // The empty MediaStore entry inserted by createImageUri is removed again.
            tempPhotoUri.value?.let { context.contentResolver.delete(it, null, null) }
        }
        // Cleared on both success and failure so a later capture never reuses a stale URI.
        tempPhotoUri.value = null
        onDismiss()
    }

    // A grant resumes the camera path through launchCamera. A denial shows a toast and closes the
    // component, because no other UI is visible at that point.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { isGranted ->
        if (isGranted) {
            launchCamera(context, takePictureLauncher, tempPhotoUri)
        } else {
            Toast.makeText(context, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show()
            onDismiss()
        }
    }

    // While the canvas is shown, the else branch with all dialogs is skipped entirely, so none of
    // them can stack on top of it.
    if (showOutfitCanvas.value) {
        val currentClothingItems = selectedClothingItems.value
        // The canvas opens on the first merged category; with ["A","B","C"] it starts on "A".
        val selectedCategory = effectiveCategories.firstOrNull() ?: "日常"

        // The keys are remembered MutableState holders whose identity never changes, so each
        // lambda is built once and still writes to the current state.
        val onCanvasSave: (OutfitCard) -> Unit = remember(
            pendingOutfitCard,
            showOutfitCanvas,
            showSaveDialog,
        ) {
            { outfit ->
                pendingOutfitCard.value = outfit
                // pendingOutfitCard is set before the flags flip, so the save dialog's non-null
                // condition already holds on the next composition.
                showOutfitCanvas.value = false
                showSaveDialog.value = true
            }
        }

        // Closing the canvas without saving discards the closet selection, so a later pick starts
        // empty.
        val onCanvasClose: () -> Unit = remember(
            showOutfitCanvas,
            selectedClothingItems,
            onDismiss,
        ) {
            {
                showOutfitCanvas.value = false
                selectedClothingItems.value = emptyList()
                onDismiss()
            }
        }

        OutfitCanvasScreen(
            allClothingItems = allClothingItems,
            preSelectedItems = currentClothingItems,
            selectedCategory = selectedCategory,
            availableCategories = effectiveCategories,
            onSave = onCanvasSave,
            onDismiss = onCanvasClose,
        )
    } else {
        // Dismissing the dialog from outside or pressing cancel ends the whole component through
        // onDismiss.
        if (showAddSourceDialog.value) {
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {},
                dismissButton = {
                    TextButton(
                        onClick = onDismiss,
                    ) {
                        Text("取消")
                    }
                },
                title = { Text("添加穿搭") },
                text = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("请选择照片来源")
                        Spacer(modifier = Modifier.height(16.dp))

                        // Hides the source dialog first, so it does not reappear when the
                        // component recomposes while the gallery is open.
                        Button(
                            onClick = {
                                showAddSourceDialog.value = false
                                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                                pickMedia.launch(intent)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("从相册选择")
                        }
                        Spacer(modifier = Modifier.height(8.dp))

                        // If the camera permission is already granted, the camera starts directly.
                        // Otherwise the request launcher's callback continues the flow.
                        Button(
                            onClick = {
                                showAddSourceDialog.value = false
                                // Ask for the camera permission first if it has not been granted yet
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    launchCamera(context, takePictureLauncher, tempPhotoUri)
                                } else {
                                    requestPermissionLauncher.launch(Manifest.permission.CAMERA)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("拍照")
                        }
                        Spacer(modifier = Modifier.height(8.dp))

                        // An empty closet closes the component with a toast instead of opening an
                        // empty picker.
                        Button(
                            onClick = {
                                showAddSourceDialog.value = false
                                if (allClothingItems.isEmpty()) {
                                    Toast.makeText(context, "衣橱里还没有单品", Toast.LENGTH_SHORT).show()
                                    onDismiss()
                                } else {
                                    showClothingPicker.value = true
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("从衣橱选择")
                        }
                        Spacer(modifier = Modifier.height(8.dp))

                        // Same guard for saved outfits: none saved means a toast and dismissal
                        // instead of an empty list.
                        Button(
                            onClick = {
                                showAddSourceDialog.value = false
                                if (savedOutfits.isEmpty()) {
                                    Toast.makeText(context, "还没有保存的穿搭", Toast.LENGTH_SHORT).show()
                                    onDismiss()
                                } else {
                                    showOutfitPicker.value = true
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("从穿搭选择")
                        }
                    }
                },
            )
        }

        if (showClothingPicker.value) {
            // Only in-season items are offered, so this list can still be empty even though
            // allClothingItems passed the check in the source dialog.
            val availableClothing = allClothingItems.filter { it.isInSeason }

            val onClothingClose: () -> Unit = remember(
                showClothingPicker,
                selectedClothingItems,
                onDismiss,
            ) {
                {
                    showClothingPicker.value = false
                    selectedClothingItems.value = emptyList()
                    onDismiss()
                }
            }

            // Adds or removes the item by equality. List minus removes only the first equal
            // element, and plus appends without checking, so the list mirrors the sequence of
            // toggle events.
            val onClothingToggle: (ClothingItem, Boolean) -> Unit = remember(selectedClothingItems) {
                { item, isSelected ->
                    selectedClothingItems.value = if (isSelected) {
                        selectedClothingItems.value + item
                    } else {
                        selectedClothingItems.value - item
                    }
                }
            }

            // Confirming with nothing selected closes the component instead of opening an empty
            // canvas.
            val onClothingConfirm: () -> Unit = remember(
                showClothingPicker,
                selectedClothingItems,
                showOutfitCanvas,
                onDismiss,
            ) {
                {
                    showClothingPicker.value = false
                    if (selectedClothingItems.value.isNotEmpty()) {
                        showOutfitCanvas.value = true
                    } else {
                        onDismiss()
                    }
                }
            }

            // An empty associatedItemIds list means no item is shown as preselected when the
            // picker opens.
            ClothingPickerDialog(
                clothingItems = availableClothing,
                associatedItemIds = emptyList(),
                onClothingSelected = onClothingToggle,
                onConfirm = onClothingConfirm,
                onDismiss = onClothingClose,
            )
        }

        if (showOutfitPicker.value) {
            val onOutfitPickerClose: () -> Unit = remember(showOutfitPicker, onDismiss) {
                {
                    showOutfitPicker.value = false
                    onDismiss()
                }
            }

            // Choosing a saved card writes it straight to the timeline with no save dialog. The
            // card's ImageBitmap is converted to an android Bitmap, and links and wear counts come
            // from the card's own associatedClothingItems, not from selectedClothingItems.
            OutfitPickerDialog(
                savedOutfits = savedOutfits,
                onDismiss = onOutfitPickerClose,
                onOutfitSelected = { outfit ->
                    val timelineImage = TimelineImage(
                        date = selectedDate,
                        imageData = outfit.image.asAndroidBitmap(),
                        description = "搭配: ${outfit.name}",
                        sourceType = TimelineImageSourceType.FITTING_ROOM,
                        clothingTransforms = outfit.clothingTransforms,
                    )

                    timelineViewModel.addTimelineImage(timelineImage)

                    outfit.associatedClothingItems.forEach { clothing ->
                        timelineViewModel.associateClothingWithTimelineImage(timelineImage.id, clothing.id)
                        // Each associated item gets one wear-count increment per save, so saving
                        // the same outfit on two days adds 2.
                        closetViewModel.incrementWearCount(clothing.id)
                    }

                    showOutfitPicker.value = false
                    Toast.makeText(context, "已保存到穿搭日记", Toast.LENGTH_SHORT).show()
                    onDismiss()
                },
            )
        }

        // Needs both the flag and a pending card, so a flag left true after the card is cleared
        // shows nothing.
        if (showSaveDialog.value && pendingOutfitCard.value != null) {
            // Dismiss and cancel do the same reset: the composed card and the selection are
            // discarded, and nothing is written.
            val onSaveDismiss: () -> Unit = remember(
                showSaveDialog,
                pendingOutfitCard,
                selectedClothingItems,
                onDismiss,
            ) {
                {
                    showSaveDialog.value = false
                    pendingOutfitCard.value = null
                    selectedClothingItems.value = emptyList()
                    onDismiss()
                }
            }

            val onSaveCancel: () -> Unit = remember(
                showSaveDialog,
                pendingOutfitCard,
                selectedClothingItems,
                onDismiss,
            ) {
                {
                    showSaveDialog.value = false
                    pendingOutfitCard.value = null
                    selectedClothingItems.value = emptyList()
                    onDismiss()
                }
            }

            AlertDialog(
                onDismissRequest = onSaveDismiss,
                confirmButton = {},
                dismissButton = {
                    TextButton(
                        onClick = onSaveCancel,
                    ) {
                        Text("取消")
                    }
                },
                title = { Text("保存穿搭") },
                text = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("选择保存方式")
                        Spacer(modifier = Modifier.height(16.dp))

                        // Saves to the diary only: one timeline image, links and wear counts for
                        // the selected closet items. The card is not added to the saved outfits.
                        Button(
                            onClick = {
                                val card = pendingOutfitCard.value
                                if (card != null) {
                                    // Clothing links use the id of this freshly built
                                    // TimelineImage, so they point to the same object passed to
                                    // addTimelineImage.
                                    val timelineImage = TimelineImage(
                                        date = selectedDate,
                                        imageData = card.image.asAndroidBitmap(),
                                        description = "搭配: ${card.name}",
                                        sourceType = TimelineImageSourceType.FITTING_ROOM,
                                        clothingTransforms = card.clothingTransforms,
                                    )
                                    timelineViewModel.addTimelineImage(timelineImage)
                                    selectedClothingItems.value.forEach { clothing ->
                                        timelineViewModel.associateClothingWithTimelineImage(timelineImage.id, clothing.id)
                                        closetViewModel.incrementWearCount(clothing.id)
                                    }
                                    Toast.makeText(context, "已保存到穿搭日记", Toast.LENGTH_SHORT).show()
                                }
                                showSaveDialog.value = false
                                pendingOutfitCard.value = null
                                selectedClothingItems.value = emptyList()
                                onDismiss()
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("保存到穿搭日记")
                        }
                        Spacer(modifier = Modifier.height(8.dp))

                        // Does everything the diary button does and also adds the card to
                        // OutfitViewModel's saved outfits first.
                        Button(
                            onClick = {
                                val card = pendingOutfitCard.value
                                if (card != null) {
                                    outfitViewModel.addOutfit(card)
                                    val timelineImage = TimelineImage(
                                        date = selectedDate,
                                        imageData = card.image.asAndroidBitmap(),
                                        description = "搭配: ${card.name}",
                                        sourceType = TimelineImageSourceType.FITTING_ROOM,
                                        clothingTransforms = card.clothingTransforms,
                                    )
                                    timelineViewModel.addTimelineImage(timelineImage)
                                    selectedClothingItems.value.forEach { clothing ->
                                        timelineViewModel.associateClothingWithTimelineImage(timelineImage.id, clothing.id)
                                        closetViewModel.incrementWearCount(clothing.id)
                                    }
                                    Toast.makeText(context, "已保存到穿搭", Toast.LENGTH_SHORT).show()
                                }
                                showSaveDialog.value = false
                                pendingOutfitCard.value = null
                                selectedClothingItems.value = emptyList()
                                onDismiss()
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("保存到穿搭")
                        }
                    }
                },
            )
        }
    }
}

/**
 * Creates the MediaStore target and stores it in tempPhotoUri before launching, because the
 * TakePicture callback reads the URI from that state. If creation returns null, only a toast is
 * shown and the launcher is not started.
 */
internal fun launchCamera(
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    tempPhotoUri: MutableState<Uri?>,
) {
    val uri = createImageUri(context)
    if (uri != null) {
        tempPhotoUri.value = uri
        takePictureLauncher.launch(uri)
    } else {
        Toast.makeText(context, "无法创建图片文件", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Inserts a MediaStore image row named with the current millisecond timestamp and the JPEG MIME
 * type, and returns its content URI, or null if insert fails. On Android Q and later,
 * RELATIVE_PATH files it under Pictures/LookLog; earlier releases leave the location to the
 * provider. A failed capture deletes this row again.
 */
private fun createImageUri(context: Context): Uri? {
    val contentValues = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "LookLog_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + "LookLog",
            )
        }
    }
    return context.contentResolver.insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        contentValues,
    )
}

/**
 * 穿搭选择对话框
 */
@Composable
fun OutfitPickerDialog(
    savedOutfits: List<OutfitCard>,
    onDismiss: () -> Unit,
    onOutfitSelected: (OutfitCard) -> Unit,
) {
    // Shows the saved cards in a lazy list inside a fixed 400dp area, so a long list scrolls
    // within the dialog. Tapping a card passes it to onOutfitSelected, and cancel or an outside
    // tap calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = { Text("选择已保存穿搭") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(400.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are keyed by position because no key lambda is given.
                    items(savedOutfits) { outfit ->
                        OutfitPickerItem(
                            outfit = outfit,
                            onClick = { onOutfitSelected(outfit) },
                        )
                    }
                }
            }
        },
    )
}

/**
 * 穿搭选择项
 */
@Composable
fun OutfitPickerItem(
    outfit: OutfitCard,
    onClick: () -> Unit,
) {
    // The whole card is clickable, so the image and the text all trigger the same selection.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The 80dp thumbnail is clipped to rounded corners, and Crop fills the square, cutting
            // the image's longer side.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                Image(
                    bitmap = outfit.image,
                    contentDescription = "搭配: ${outfit.name}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }

            Spacer(modifier = Modifier.width(16.dp))

            // weight(1f) gives the text column all width left after the thumbnail and spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = outfit.name,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = outfit.category,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
                // Shows the number of clothing items linked to the card, the same items whose wear
                // counts a selection increments.
                Text(
                    text = "${outfit.associatedClothingItems.size} 件单品",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            }
        }
    }
}
