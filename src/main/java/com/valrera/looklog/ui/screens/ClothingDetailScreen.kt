/*
 * Shows one clothing item and lets the user view it, edit its fields and image, manage its detail
 * images, browse its outfit records, and delete or discard it. The item is found by parsing the
 * route id and matching it in the view model's item list. The edit fields are plain state holders
 * that an effect refills from the stored item whenever editing is off, so they only differ from it
 * while editing. A new gallery or camera image goes through onNewImage into editInputImage, which
 * keys a background-removal effect that writes editOutputImage. Dialogs are switched by boolean
 * flags and drawn after the Scaffold.
 */
package com.valrera.looklog.ui.screens

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.valrera.looklog.RemoveBg
import com.valrera.looklog.model.Season
import com.valrera.looklog.ui.components.TagSelector
import com.valrera.looklog.ui.components.launchCamera
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.ViewModelProvider
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import java.io.File
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.UUID

/**
 * Labels for every Season value; getValue at the chip and info-row uses throws if a Season has no
 * entry here, so any new Season needs a label added.
 */
private val seasonNames = mapOf(
    Season.SPRING to "春季", Season.SUMMER to "夏季", Season.AUTUMN to "秋季",
    Season.WINTER to "冬季", Season.ALL_SEASON to "四季"
)

/**
 * 衣物详情页：查看、编辑、穿着次数、细节图、删除与断舍离。
 * fromBatch 为 true（批量导入后打开）时，返回键回到衣橱页。
 */
@Composable
fun ClothingDetailScreen(
    itemId: String?,
    navController: NavController,
    viewModel: ClosetViewModel,
    fromBatch: Boolean = false,
) {
    val context = LocalContext.current
    // A null or malformed itemId becomes a null id instead of throwing; the screen then finds no
    // matching item and shows the not-found message.
    val id = remember(itemId) { itemId?.let { runCatching { UUID.fromString(it) }.getOrNull() } }
    val allItems = viewModel.allClothingItems.collectAsState()
    // The lookup is wrapped in derivedStateOf and keyed on id, so readers of clothingItem
    // recompose only when the matched item itself changes, not on every list emission.
    val clothingItem = remember(id) { derivedStateOf { allItems.value.find { it.id == id } } }
    val allCategories = viewModel.categories.collectAsState()
    // Category choices for editing leave out the "全部" entry.
    val categories = remember { derivedStateOf { allCategories.value.filter { it != "全部" } } }
    val allTags = viewModel.allTags.collectAsState()
    val allTagGroups = viewModel.allTagGroups.collectAsState()

    val isEditing = remember { mutableStateOf(false) }
    val isExpanded = remember { mutableStateOf(false) }
    val editPrice = remember { mutableStateOf("") }
    val currentCategory = remember { mutableStateOf("") }
    val showAddCategoryDialog = remember { mutableStateOf(false) }
    val newCategoryText = remember { mutableStateOf("") }
    val wearCountText = remember { mutableStateOf("0") }
    val wearCount = remember { mutableStateOf(0) }
    val showDatePickerDialog = remember { mutableStateOf(false) }
    val editPurchaseDate = remember { mutableStateOf<Date?>(null) }
    val editNote = remember { mutableStateOf("") }
    // A snapshot list, so adding or removing a season from the chips recomposes the chip row
    // directly.
    val editSeasons = remember { mutableStateListOf<Season>() }
    val selectedTags = remember { mutableStateOf<Set<UUID>>(emptySet()) }
    val loadedImage = remember { mutableStateOf<Bitmap?>(null) }
    val editInputImage = remember { mutableStateOf<Bitmap?>(null) }
    val editOutputImage = remember { mutableStateOf<Bitmap?>(null) }
    val editIsShowingOriginal = remember { mutableStateOf(true) }
    val editIsLoading = remember { mutableStateOf(false) }
    val isNewImageSelected = remember { mutableStateOf(false) }
    // The background-removal effect is keyed on this counter, so changing it re-runs removal for
    // the same input; any value above 0 counts as an explicit request.
    val backgroundProcessingTrigger = remember { mutableStateOf(0) }
    val removeBackgroundByDefault = remember { mutableStateOf(true) }
    val showImageSourceDialog = remember { mutableStateOf(false) }
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    val showDiscardConfirmDialog = remember { mutableStateOf(false) }
    val showCreateTagDialog = remember { mutableStateOf(false) }
    val showFullscreenImage = remember { mutableStateOf(false) }
    val previewDetailIndex = remember { mutableStateOf<Int?>(null) }
    // TakePicture only reports success, so the target Uri must be kept; rememberSaveable keeps it
    // across activity recreation while the camera app is in front.
    val tempPhotoUri = rememberSaveable(init = TempUpdatePhotoUriStateFactory)

    // 非编辑状态下，编辑用的状态始终跟随数据库中的衣物
    LaunchedEffect(clothingItem.value, isEditing.value) {
        // Nothing is copied until the item has been found in the list.
        val item = clothingItem.value ?: return@LaunchedEffect
        // Keyed on both item and isEditing, so leaving edit mode resets every field to the stored
        // values, while database updates during editing do not overwrite what the user typed.
        if (!isEditing.value) {
            wearCount.value = item.wearCount
            wearCountText.value = item.wearCount.toString()
            currentCategory.value = item.category
            editPrice.value = item.price.toString()
            editPurchaseDate.value = item.purchaseDate
            editNote.value = item.note ?: ""
            editSeasons.clear()
            // ALL_SEASON is left out because the chips do not offer it; e.g. stored {SPRING,
            // ALL_SEASON} gives editSeasons [SPRING].
            editSeasons.addAll(item.seasons - Season.ALL_SEASON)
            selectedTags.value = item.tags.toSet()
        }
    }
    // Re-runs when the image path changes, so a saved new image is reloaded; a null result keeps
    // the previous bitmap instead of blanking it.
    LaunchedEffect(id, clothingItem.value?.imagePath) {
        if (id != null) viewModel.loadClothingItemImage(id)?.let { loadedImage.value = it }
    }
    LaunchedEffect(Unit) {
        // Collects for as long as the screen is in composition, so a changed default is picked up
        // without reopening the screen.
        BackgroundRemovalDefaultFlow(context.dataStore.data).collect { removeBackgroundByDefault.value = it }
    }

    // 新图片（且默认抠图开启）或点击图片请求抠图时执行背景移除
    val removeBg = remember { RemoveBg(context) }
    // A key change cancels the running collection and starts over, so a newer image or trigger
    // always replaces an unfinished removal.
    LaunchedEffect(editInputImage.value, backgroundProcessingTrigger.value) {
        val input = editInputImage.value ?: return@LaunchedEffect
        // Example: trigger 0, new image, default on gives true; trigger 0 with default off gives
        // false until the counter is raised. The two flags are not keys, so changing only them
        // does not re-run this.
        val requested = backgroundProcessingTrigger.value > 0 || (isNewImageSelected.value && removeBackgroundByDefault.value)
        // Outside edit mode nothing is processed, even when requested.
        if (isEditing.value && requested) {
            removeBg.clearBackground(input)
                .onStart { EditLoadingStart(editIsLoading, editIsShowingOriginal)() }
                .onCompletion { EditFailureHandler(context, editIsLoading, isNewImageSelected, editIsShowingOriginal)(it) }
                .collect(EditOutputCollector(editOutputImage))
        }
    }
    // A null bitmap, from a failed decode, is ignored and leaves the current edit image untouched.
    val onNewImage: (Bitmap?) -> Unit = { bitmap ->
        if (bitmap != null) {
            // The old cutout is cleared and the original view selected so the previous result is
            // never shown for the new photo; the input is set last.
            editOutputImage.value = null
            editIsShowingOriginal.value = true
            isNewImageSelected.value = true
            editInputImage.value = bitmap
        }
    }
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.data?.let { onNewImage(loadBitmap(context, it)) }
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) tempPhotoUri.value?.let { onNewImage(loadBitmap(context, it)) }
    }
    val requestPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera(context, takePicture, tempPhotoUri)
    }
    val pickDetailImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bitmap = uri?.let { loadBitmap(context, it) }
        // Detail images are saved at once through the view model, whether or not edit mode is on,
        // and are not part of the edit state.
        if (id != null && bitmap != null) viewModel.addDetailImage(id, bitmap, DetailImagePickerCallback(context))
    }
    // The flow is remembered per id so recomposition does not create a new flow and restart
    // collection; it is null when the id is null, and the list starts empty.
    val detailImages = remember(id) { id?.let { viewModel.getClothingDetailImages(it) } }
        ?.collectAsState(initial = emptyList())
    // The timeline images flow is likewise remembered per id, with an empty initial list.
    val timelineViewModel = ViewModelProvider.getTimelineViewModel(context.applicationContext as Application)
    val timelineImages = remember(id) { id?.let { timelineViewModel.getTimelineImagesForClothing(it) } }
        ?.collectAsState(initial = emptyList())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("衣物详情") },
                navigationIcon = {
                    if (fromBatch) {
                        // After a batch import this pops back to the "wardrobe" route, keeping it
                        // on the stack and dropping every screen above it.
                        IconButton(onClick = { navController.popBackStack("wardrobe", inclusive = false) }) { BackIcon() }
                    } else {
                        ClothingDetailBackButton(navController)
                    }
                },
                actions = {
                    ClothingDetailTopBarActions(
                        loadedImage, editInputImage, editIsShowingOriginal, editOutputImage, editIsLoading,
                        backgroundProcessingTrigger, isEditing, clothingItem, editSeasons, viewModel, wearCount,
                        currentCategory, editPrice, editNote, editPurchaseDate, selectedTags,
                    )(this)
                },
            )
        },
    ) { padding ->
        val item = clothingItem.value
        // A missing item, whether from a bad id or after deletion, shows a message and skips the
        // rest of the content.
        if (item == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { Text("衣物不存在") }
            return@Scaffold
        }
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            // While editing, the chosen view (original or cutout) is shown; if that bitmap is
            // null, as before any new image or while removal is running, the stored image is shown
            // instead.
            val shown = if (isEditing.value) {
                (if (editIsShowingOriginal.value) editInputImage.value else editOutputImage.value) ?: loadedImage.value
            } else loadedImage.value
            // Taps behave differently by mode: in edit mode they go to the image-button handler,
            // otherwise they open the full-screen viewer.
            Box(
                Modifier.fillMaxWidth().height(280.dp).clickable(
                    onClick = if (isEditing.value) ImageButtonClick(
                        editIsLoading, editOutputImage, editIsShowingOriginal, removeBackgroundByDefault,
                        editInputImage, backgroundProcessingTrigger, showImageSourceDialog,
                    ) else ({ showFullscreenImage.value = true })
                ),
                contentAlignment = Alignment.Center,
            ) {
                shown?.let {
                    Image(it.asImageBitmap(), contentDescription = "衣物图片", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                // Drawn over the image so the spinner shows while removal runs.
                if (editIsLoading.value) CircularProgressIndicator()
            }
            if (isEditing.value) {
                TextButton(onClick = { showImageSourceDialog.value = true }, modifier = Modifier.padding(horizontal = 8.dp)) { Text("更换图片") }
            }
            Card(Modifier.fillMaxWidth().padding(16.dp)) {
                // Builds a ColumnScope content lambda from the shared state and invokes it inside
                // the card.
                ClothingDetailCardContent(
                    isExpanded, editPrice, isEditing, currentCategory, showAddCategoryDialog, categories,
                    clothingItem, wearCountText, wearCount, viewModel, showDatePickerDialog, editPurchaseDate,
                )(this)
            }
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (isEditing.value) {
                    Text("适用季节", style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Mirrors the editSeasons rule: ALL_SEASON is never offered as a chip.
                        Season.values().filter { it != Season.ALL_SEASON }.forEach { season ->
                            val selected = season in editSeasons
                            FilterChip(
                                selected = selected,
                                onClick = { if (selected) editSeasons.remove(season) else editSeasons.add(season) },
                                label = { Text(seasonNames.getValue(season)) },
                            )
                        }
                    }
                    // onTagToggle replaces the set with a new one instead of mutating it, so the
                    // state value changes and the selector recomposes.
                    TagSelector(
                        selectedTags = selectedTags.value,
                        availableTags = allTags.value,
                        availableTagGroups = allTagGroups.value,
                        onTagToggle = { tagId ->
                            selectedTags.value = if (tagId in selectedTags.value) selectedTags.value - tagId else selectedTags.value + tagId
                        },
                        onCreateTag = CreateTagAndSelect(viewModel, selectedTags, showCreateTagDialog),
                        onRequestCreateTag = { showCreateTagDialog.value = true },
                        availableCategories = categories.value,
                        currentCategory = currentCategory.value,
                    )
                    OutlinedTextField(
                        value = editNote.value,
                        onValueChange = { editNote.value = it },
                        label = { Text("备注") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // View mode lists the stored seasons as they are, ALL_SEASON included.
                    InfoRow(Icons.Default.DateRange, "季节", item.seasons.joinToString("、") { seasonNames.getValue(it) })
                    // Only tag ids that match a known tag are named; unknown ids are dropped from
                    // the text.
                    InfoRow(Icons.Default.Label, "标签", allTags.value.filter { it.id in item.tags }.joinToString("、") { it.name })
                    InfoRow(Icons.Default.Notes, "备注", item.note ?: "")
                }
                Text("细节图", style = MaterialTheme.typography.titleMedium)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keyed by image id so rows keep their identity when an image is removed; the
                    // index is what the preview reads back from the same list.
                    itemsIndexed(detailImages?.value.orEmpty(), key = { _, image -> image.id }) { index, image ->
                        Box(Modifier.size(96.dp)) {
                            // Detail image paths are relative and are resolved against the app's
                            // files directory.
                            AsyncImage(
                                model = File(context.filesDir, image.imagePath),
                                contentDescription = "细节图${index + 1}",
                                modifier = Modifier.fillMaxSize().clickable { previewDetailIndex.value = index },
                                contentScale = ContentScale.Crop,
                            )
                            // Deletion happens straight away, with no confirmation.
                            IconButton(
                                onClick = { viewModel.deleteDetailImage(image.id) },
                                modifier = Modifier.align(Alignment.TopEnd).size(24.dp),
                            ) { Icon(Icons.Default.Close, contentDescription = "删除细节图${index + 1}") }
                        }
                    }
                    // The add tile always comes after the existing detail images.
                    item {
                        OutlinedButton(onClick = { pickDetailImage.launch("image/*") }, modifier = Modifier.size(96.dp)) {
                            Icon(Icons.Default.Add, contentDescription = "添加细节图")
                        }
                    }
                }
                val diary = timelineImages?.value.orEmpty()
                // The outfit-record section is hidden entirely when there are no records.
                if (diary.isNotEmpty()) {
                    Text("穿搭记录", style = MaterialTheme.typography.titleMedium)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        itemsIndexed(diary, key = { _, image -> image.id }) { _, image ->
                            LaunchedEffect(image.id) {
                                // Runs once per image id; a null path counts as a missing file.
                                logImageFileExists(image, image.imagePath?.let { File(it).exists() } ?: false)
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // Outfit-record paths are used as given, unlike detail paths;
                                // without a path, the in-memory image data is shown instead.
                                AsyncImage(
                                    model = image.imagePath?.let { File(it) } ?: image.imageData,
                                    contentDescription = "穿搭 ${image.date}",
                                    modifier = Modifier.size(96.dp).clickable { navController.navigate("timeline_detail/${image.id}") },
                                    contentScale = ContentScale.Crop,
                                )
                                Text(image.date.toString(), style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
                // Discard and delete are only offered outside edit mode.
                if (!isEditing.value) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        OutlinedButton(
                            onClick = DiscardClick(!item.isInSeason, showDiscardConfirmDialog, clothingItem, viewModel),
                            modifier = Modifier.weight(1f),
                        ) { Text("断舍离") }
                        Button(onClick = ShowDeleteConfirmClick(showDeleteConfirmDialog), modifier = Modifier.weight(1f)) { Text("删除") }
                    }
                }
            }
        }
    }

    // Dialogs come after the Scaffold and each shows only while its flag is true.
    if (showAddCategoryDialog.value) {
        AlertDialog(
            onDismissRequest = AddCategoryDismiss(showAddCategoryDialog, newCategoryText),
            title = { Text("添加类别") },
            text = { OutlinedTextField(value = newCategoryText.value, onValueChange = NewCategoryTextChange(newCategoryText), label = { Text("类别名称") }) },
            confirmButton = { TextButton(onClick = AddCategoryConfirm(viewModel, newCategoryText, currentCategory, showAddCategoryDialog)) { Text("确定") } },
            dismissButton = { TextButton(onClick = AddCategoryDismiss(showAddCategoryDialog, newCategoryText)) { Text("取消") } },
        )
    }
    // The picker state is created inside this branch, so it is rebuilt from the current purchase
    // date each time the dialog opens; with no stored date, today is preselected.
    if (showDatePickerDialog.value) {
        // The picker takes UTC midnight of a day, so the stored local day is handed over as one.
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = (editPurchaseDate.value ?: Date()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = DismissDatePickerAction(showDatePickerDialog),
            confirmButton = { TextButton(onClick = ConfirmPurchaseDateAction(datePickerState, editPurchaseDate, showDatePickerDialog)) { Text("确定") } },
            dismissButton = { TextButton(onClick = DismissDatePickerAction(showDatePickerDialog)) { Text("取消") } },
        ) { DatePicker(state = datePickerState) }
    }
    if (showCreateTagDialog.value) {
        // The tag section is handed the selected-tag state along with the dialog flag.
        Dialog(onDismissRequest = HideCreateTagDialog(showCreateTagDialog)) {
            Card { ClothingDetailScreenTagSection(viewModel, showCreateTagDialog, selectedTags, categories) }
        }
    }
    if (showImageSourceDialog.value) {
        AlertDialog(
            onDismissRequest = HideImageSourceDialog(showImageSourceDialog),
            title = { Text("更换图片") },
            text = {
                Column {
                    // Both image sources get the dialog flag so they can close it.
                    TextButton(onClick = PickImageSource(pickMedia, showImageSourceDialog)) { Text("从相册选择") }
                    TextButton(onClick = TakePhotoOrRequestCameraPermission(context, requestPermission, showImageSourceDialog, takePicture, tempPhotoUri)) { Text("拍照") }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = HideImageSourceDialog(showImageSourceDialog)) { Text("取消") } },
        )
    }
    if (showDeleteConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = DeleteDismiss(showDeleteConfirmDialog),
            title = { Text("删除衣物") },
            text = { Text("确定要删除这件衣物吗？此操作无法撤销。") },
            confirmButton = { TextButton(onClick = DeleteConfirm(clothingItem, viewModel, navController, showDeleteConfirmDialog)) { Text("确定删除") } },
            dismissButton = { TextButton(onClick = DeleteDismiss(showDeleteConfirmDialog)) { Text("取消") } },
        )
    }
    if (showDiscardConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = DismissDiscardDialogAction(showDiscardConfirmDialog),
            title = { Text("断舍离") },
            text = { Text("确定将这件衣物移出衣橱、放入断舍离吗？") },
            confirmButton = { TextButton(onClick = SaveClothingItemAction(clothingItem, viewModel, navController, showDiscardConfirmDialog)) { Text("确定") } },
            dismissButton = { TextButton(onClick = DismissDiscardDialogAction(showDiscardConfirmDialog)) { Text("取消") } },
        )
    }
    // Full screen always shows the stored image, not any unsaved edit preview.
    if (showFullscreenImage.value) {
        FullscreenImageDialog(loadedImage.value, onDismiss = { showFullscreenImage.value = false })
    }
    // If the list shrinks so the index no longer matches, getOrNull gives null and nothing is
    // shown, while the index stays set.
    previewDetailIndex.value?.let { index ->
        detailImages?.value?.getOrNull(index)?.let { image ->
            val bitmap = remember(image.imagePath) { BitmapFactory.decodeFile(File(context.filesDir, image.imagePath).path) }
            FullscreenImageDialog(bitmap, onDismiss = ClothingDetailPreviewReset(previewDetailIndex))
        }
    }
}

/**
 * Returns null for a missing stream, undecodable data or any exception while opening or reading
 * the Uri; the image is decoded at full size.
 */
private fun loadBitmap(context: android.content.Context, uri: Uri): Bitmap? =
    runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()

/** 全屏查看图片，点击任意处关闭 */
@Composable
internal fun FullscreenImageDialog(bitmap: Bitmap?, onDismiss: () -> Unit) {
    // Remembered per callback so the same lambda instance serves both the dialog and the tap area.
    val dismiss = remember(onDismiss) { DismissFullscreenImageDialog(onDismiss) }
    // Turning off the platform default width lets the dialog cover the full screen.
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // A tap anywhere closes the viewer, even with no bitmap.
        Box(Modifier.fillMaxSize().clickable(onClick = dismiss), contentAlignment = Alignment.Center) {
            bitmap?.let { Image(it.asImageBitmap(), contentDescription = "全屏图片", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        }
    }
}

@Composable
internal fun InfoRow(icon: ImageVector, label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp))
        // The label takes all the width the icon and value leave, which pushes the value to the
        // row's end.
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 8.dp).weight(1f))
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
internal fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

/**
 * Reads isExpanded each time it composes, so the arrow flips with the menu state.
 */
internal fun CategoryFieldTrailingIcon(isExpanded: MutableState<Boolean>): @Composable () -> Unit =
    { androidx.compose.material3.ExposedDropdownMenuDefaults.TrailingIcon(expanded = isExpanded.value) }

internal fun CategoryFieldLabel(): @Composable () -> Unit = { Text("类别") }

internal fun CategoryFieldLeadingIcon(): @Composable () -> Unit = { Icon(Icons.Default.Category, contentDescription = null) }

@Composable
internal fun DropdownOptionText(text: String) {
    Text(text)
}

@Composable
internal fun AddCategoryItemLabel() {
    Text("添加类别")
}
