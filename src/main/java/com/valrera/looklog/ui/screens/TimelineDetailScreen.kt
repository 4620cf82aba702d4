/*
 * Shows one timeline photo with its date, weather, note and linked clothing, plus actions to
 * replace the photo, re-edit the outfit on the canvas, or open the add-clothing route for this
 * image. The image is loaded by a LaunchedEffect keyed on imageId and refreshTrigger; after a
 * write, the helpers bump refreshTrigger to force a reload, while linked clothing ids arrive
 * through a separate flow. While showUpdateCanvas is set, the whole screen is replaced by
 * OutfitCanvasScreen, whose save goes through OutfitCardUpdateHandler and whose dismiss resets the
 * canvas states. Gallery and camera results, picker toggles and note saves each run in the
 * screen's coroutine scope and report failures through hasError and errorMessage, shown in one
 * alert dialog.
 */
package com.valrera.looklog.ui.screens

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.valrera.looklog.data.repository.TimelineImageRepository
import com.valrera.looklog.model.ClothingItem
import com.valrera.looklog.model.OutfitCard
import com.valrera.looklog.ui.components.ClothingPickerDialog
import com.valrera.looklog.ui.components.TakePhotoAction
import com.valrera.looklog.ui.components.launchCamera
import com.valrera.looklog.utils.ImageFileManager
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.OutfitViewModel
import com.valrera.looklog.viewmodels.TimelineViewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * 穿搭详情：照片、备注（展开/收起）、更换照片、关联衣物、在画布上重新编辑、转为单品、天气。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimelineDetailScreen(
    imageId: UUID,
    navController: NavHostController,
    timelineViewModel: TimelineViewModel,
    closetViewModel: ClosetViewModel,
    outfitViewModel: OutfitViewModel
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val allClothingItems by closetViewModel.allClothingItems.collectAsState()
    val outfitCategories by outfitViewModel.categories.collectAsState()
    // Null means the image has not loaded yet, and the Scaffold body shows a loading text.
    var timelineImage by remember { mutableStateOf<TimelineImageRepository.TimelineImage?>(null) }
    val refreshTrigger = remember { mutableStateOf(0) }
    val hasError = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // noteText is the editable draft, while savedNoteSnapshot holds the last saved text shown in
    // the collapsed preview.
    val noteText = remember { mutableStateOf("") }
    val savedNoteSnapshot = remember { mutableStateOf("") }
    val isSavingNote = remember { mutableStateOf(false) }
    val isNoteExpanded = remember { mutableStateOf(false) }
    val associatedClothingIds = remember { mutableStateOf<List<UUID>>(emptyList()) }
    val showClothingPicker = remember { mutableStateOf(false) }
    val showImageSourceDialog = remember { mutableStateOf(false) }
    // rememberSaveable keeps the camera's output uri across activity recreation while the camera
    // app is open, so the result callback can still find it.
    val tempUpdatePhotoUri = rememberSaveable(init = TempUpdatePhotoUriStateFactory)
    val showUpdateCanvas = remember { mutableStateOf(false) }
    val updateSelectedClothing = remember { mutableStateOf<List<ClothingItem>>(emptyList()) }
    // The canvas states are filled by the re-edit button and cleared through CanvasResetAction on
    // dismiss.
    val existingOutfitForCanvas = remember { mutableStateOf<OutfitCard?>(null) }
    val canvasPreSelectedItems = remember { mutableStateOf<List<ClothingItem>>(emptyList()) }
    val editingExistingCanvas = remember { mutableStateOf(false) }

    // Reruns whenever refreshTrigger changes, so any helper that increments it forces a fresh read
    // of the image.
    LaunchedEffect(imageId, refreshTrigger.value) {
        val image = timelineViewModel.getTimelineImageById(imageId)
        // The note fields are seeded only on the first successful load, so later reloads do not
        // overwrite a draft being typed.
        if (timelineImage == null && image != null) {
            noteText.value = image.description
            savedNoteSnapshot.value = image.description
            // A note with more than one line starts expanded: "a\nb" gives 2 and opens, while a
            // one-line or empty note stays collapsed.
            isNoteExpanded.value = countNoteLines(image.description) > 1
        }
        // Assigned even when null, so if a reload finds no image the screen goes back to the
        // loading text.
        timelineImage = image
    }
    // Keyed only on imageId, so refreshes do not restart the link collection.
    LaunchedEffect(imageId) {
        timelineViewModel.getAssociatedClothingIds(imageId).collect(AssociatedClothingIdsCollector(associatedClothingIds))
    }

    // The gallery result is used only when the activity returned RESULT_OK with a data uri; a
    // cancel or an empty result does nothing.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            coroutineScope.launch { updateImageFromGallery(timelineViewModel, imageId, uri, refreshTrigger, hasError, errorMessage) }
        }
    }
    // TakePicture writes into the uri handed over at launch; that uri is read back here and
    // cleared whether or not the capture succeeded.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = tempUpdatePhotoUri.value
        if (success && uri != null) {
            coroutineScope.launch { updateImageFromCamera(timelineViewModel, imageId, uri, refreshTrigger, hasError, errorMessage) }
        }
        tempUpdatePhotoUri.value = null
    }
    // When the permission is granted, the camera launches with the same uri state; a denial only
    // shows a toast.
    val requestPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            launchCamera(context, takePictureLauncher, tempUpdatePhotoUri)
        } else {
            Toast.makeText(context, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show()
        }
    }

    // The return below skips everything else, including the dialogs, while the canvas is open.
    // Only in-season items are offered; with categories ["全部", "通勤"] the selection is "通勤" and the
    // list is ["通勤"], while ["全部"] alone falls back to "日常" for both.
    if (showUpdateCanvas.value) {
        OutfitCanvasScreen(
            allClothingItems = allClothingItems.filter { it.isInSeason },
            preSelectedItems = canvasPreSelectedItems.value,
            isEditMode = editingExistingCanvas.value,
            existingOutfit = existingOutfitForCanvas.value,
            selectedCategory = outfitCategories.firstOrNull { it != "全部" } ?: "日常",
            availableCategories = outfitCategories.filter { it != "全部" }.ifEmpty { listOf("日常") },
            onSave = OutfitCardUpdateHandler(
                showUpdateCanvas, updateSelectedClothing, existingOutfitForCanvas, canvasPreSelectedItems, editingExistingCanvas,
                coroutineScope, timelineViewModel, imageId, context, associatedClothingIds, closetViewModel, allClothingItems,
                refreshTrigger, hasError, errorMessage
            ),
            onDismiss = CanvasResetAction(showUpdateCanvas, updateSelectedClothing, existingOutfitForCanvas, canvasPreSelectedItems, editingExistingCanvas)
        )
        return
    }

    // Copied to a local val so the delegated var can be smart-cast after the null check.
    val image = timelineImage
    // Linked items come from allClothingItems, so an id with no matching item is not shown.
    val associatedItems = allClothingItems.filter { it.id in associatedClothingIds.value }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(image?.let { "${it.date.year}年${it.date.monthValue}月${it.date.dayOfMonth}日" } ?: "穿搭详情") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    IconButton(onClick = { showImageSourceDialog.value = true }) {
                        Icon(Icons.Default.PhotoCamera, contentDescription = "更换照片")
                    }
                    IconButton(onClick = { navController.navigate("add_clothing?timelineImageId=$imageId") }) {
                        // The route carries this image's id as a query argument for the
                        // add-clothing screen.
                        Icon(Icons.Default.Checkroom, contentDescription = "转为单品")
                    }
                }
            )
        }
    ) { padding ->
        if (image == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { Text("加载中...") }
            // return@Scaffold ends only the content lambda; the dialogs below still compose.
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With no bitmap, the photo is simply left out.
            image.imageData?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "穿搭照片",
                    modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Fit
                )
            }
            if (image.weatherDescription != null) {
                // The weather row shows only when a description is stored; it gets a fresh false
                // recording flag and isToday set to false.
                WeatherRowContent(image, hasWeather = true, isToday = false, isRecordingWeather = remember { mutableStateOf(false) })
            }

            // 备注
            Row(
                Modifier.fillMaxWidth().clickable(onClick = ToggleNoteExpandedAction(isNoteExpanded)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("备注", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                NoteExpandIcon(isNoteExpanded)
            }
            // The collapsed preview shows the saved snapshot, not the draft, on one line, with a
            // placeholder when it is blank.
            if (!isNoteExpanded.value) {
                Text(
                    savedNoteSnapshot.value.ifBlank { "添加备注..." },
                    maxLines = 1,
                    modifier = Modifier.fillMaxWidth().clickable(onClick = ExpandNoteAction(isNoteExpanded))
                )
            }
            // The editor and Done button show only while expanded; the button is disabled while a
            // save is running.
            AnimatedVisibility(visible = isNoteExpanded.value) {
                Column {
                    TimelineDetailNoteContent(noteText, isSavingNote)
                    Button(
                        onClick = SaveNoteClickHandler(
                            coroutineScope, noteText, timelineViewModel, image, context, isSavingNote,
                            savedNoteSnapshot, refreshTrigger, isNoteExpanded, hasError, errorMessage
                        ),
                        enabled = !isSavingNote.value,
                        modifier = Modifier.align(Alignment.End).padding(top = 8.dp)
                    ) { DoneButtonContent(isSavingNote) }
                }
            }

            // 关联衣物
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("关联衣物", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { showClothingPicker.value = true }) { Text("选择衣物") }
            }
            // Placeholder text when no linked item is found.
            if (associatedItems.isEmpty()) {
                Text("还没有关联衣物", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Each row's remove action gets the image, the item and both view models.
            associatedItems.forEach { clothing ->
                AssociatedClothingRow(clothing, RemoveClothingAssociationAction(image, timelineViewModel, clothing, closetViewModel))
            }
            // Preselects the currently linked items; an existing outfit is passed only when the
            // image has a bitmap, and edit mode is on only when clothing transforms are stored.
            OutlinedButton(
                onClick = {
                    canvasPreSelectedItems.value = associatedItems
                    updateSelectedClothing.value = associatedItems
                    existingOutfitForCanvas.value = image.imageData?.let {
                        // The card reuses the timeline image's id and path, and its name falls
                        // back to "穿搭" when the note is blank.
                        OutfitCard(
                            id = image.id,
                            image = it.asImageBitmap(),
                            imagePath = image.imagePath,
                            name = image.description.ifBlank { "穿搭" },
                            associatedClothingItems = associatedItems,
                            clothingTransforms = image.clothingTransforms
                        )
                    }
                    editingExistingCanvas.value = image.clothingTransforms.isNotEmpty()
                    showUpdateCanvas.value = true
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("在画布上重新编辑")
            }
        }
    }

    // The picker offers only in-season items; each toggle launches its own coroutine that links or
    // unlinks that item.
    if (showClothingPicker.value) {
        ClothingPickerDialog(
            clothingItems = allClothingItems.filter { it.isInSeason },
            associatedItemIds = associatedClothingIds.value,
            onDismiss = { showClothingPicker.value = false },
            onClothingSelected = { clothing, isSelected ->
                coroutineScope.launch {
                    updateClothingAssociation(
                        isSelected, clothing, timelineViewModel, imageId, associatedClothingIds, closetViewModel, hasError, errorMessage
                    )
                }
            },
            closetViewModel = closetViewModel
        )
    }

    if (showImageSourceDialog.value) {
        // The confirm slot is empty; the two source buttons and Cancel are the only actions.
        AlertDialog(
            onDismissRequest = { showImageSourceDialog.value = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showImageSourceDialog.value = false }) { Text("取消") } },
            title = { Text("更换照片") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = PickImageSource(pickMedia, showImageSourceDialog), modifier = Modifier.fillMaxWidth()) {
                        Text("从相册选择")
                    }
                    Button(
                        onClick = TakePhotoAction(context, requestPermissionLauncher, showImageSourceDialog, takePictureLauncher, tempUpdatePhotoUri),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("拍照") }
                }
            }
        )
    }

    // One dialog serves every failure on this screen; closing it only clears the flag, and the
    // message stays until the next error replaces it.
    if (hasError.value) {
        AlertDialog(
            onDismissRequest = { hasError.value = false },
            confirmButton = { TextButton(onClick = { hasError.value = false }) { Text("确定") } },
            title = { Text("出错了") },
            text = { Text(errorMessage.value) }
        )
    }
}

// 关联衣物的一行：缩略图、分类、穿着次数和取消关联按钮
@Composable
private fun AssociatedClothingRow(clothing: ClothingItem, onRemove: () -> Unit) {
    val context = LocalContext.current
    // The thumbnail is looked up by the image file's base name and remembered per path; a null
    // path leaves the grey box empty.
    val thumbnail = remember(clothing.imagePath) {
        clothing.imagePath?.let { ImageFileManager(context).loadThumbnail(File(it).nameWithoutExtension) }
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = AssociatedClothingItemNoOp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 56dp rounded box filled with surfaceVariant, so the row keeps its size with or without
        // a thumbnail.
        Box(Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
            thumbnail?.let {
                Image(it.asImageBitmap(), contentDescription = clothing.category, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(clothing.category, style = MaterialTheme.typography.bodyLarge)
            Text("已穿 ${clothing.wearCount} 次", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // onRemove is built by the caller for this item.
        IconButton(onClick = onRemove) { Icon(Icons.Default.Close, contentDescription = "取消关联") }
    }
}
