/*
 * Renders the add-clothing form for one garment image and saves it with its details. The image
 * comes from the ClosetViewModel's pending batch queue, from a timeline image, or from an
 * image-picker app. All form fields live in remembered Compose state inside AddClothingScreen.
 * Launched effects load the background-removal preference, the first image and the chosen
 * category's tags, and another effect reruns background removal whenever the input image or that
 * preference changes. Saving passes the displayed bitmap and the parsed fields to the view model;
 * in batch mode its callback loads the next image and resets the form. imagePickerIntent builds
 * every picker launch, and the top-level accessors at the end read and write state holders passed
 * in to them.
 */
package com.valrera.looklog.ui.screens

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.valrera.looklog.ImagePickerChosenReceiver
import com.valrera.looklog.R
import com.valrera.looklog.RemoveBg
import com.valrera.looklog.data.entities.TagEntity
import com.valrera.looklog.model.Season
import com.valrera.looklog.ui.components.ImageSourceAppPickerDialog
import com.valrera.looklog.ui.components.TagSelector
import com.valrera.looklog.ui.components.TransparentCropperDialog
import com.valrera.looklog.viewmodels.ClosetViewModel
import com.valrera.looklog.viewmodels.SharedViewModelFactory
import com.valrera.looklog.viewmodels.TimelineViewModel
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 * The image source is chosen by the arguments in a fixed priority: isBatchImport wins over
 * timelineImageId, and with neither set the picker opens on first composition. The default
 * viewModel() call scopes the ClosetViewModel to the current navigation entry.
 */
@OptIn(ExperimentalMaterial3Api::class, androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun AddClothingScreen(
    navController: NavController,
    viewModel: ClosetViewModel = viewModel(),
    timelineImageId: UUID? = null,
    isBatchImport: Boolean = false
) {
    // The context is used for DataStore reads and writes, the content resolver, picker intents,
    // RemoveBg and the crop toast.
    val context = LocalContext.current
    // 创建 TimelineViewModel 实例用于获取图片数据
    val sharedFactory = SharedViewModelFactory.getInstance(context.applicationContext as Application)
    // Taken straight from the factory: put in this entry's ViewModelStore, the shared instance would
    // be cleared when the screen is left.
    val timelineViewModel: TimelineViewModel = sharedFactory.create(TimelineViewModel::class.java)
    
    // 获取批量导入状态
    val pendingImages by viewModel.pendingImages.collectAsState()
    // Used only in the batch save button label as a one-based position, e.g. index 2 of 5 pending
    // images shows "3/5".
    val currentImportIndex by viewModel.currentImportIndex.collectAsState()
    // Nullable here: when a batch image is loaded or skipped, the form's category is seeded from
    // this, falling back to the uncategorised name.
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    // Counts processed batch images and is divided by pendingImages.size for the bottom progress
    // bar.
    val batchProcessingProgress by viewModel.batchProcessingProgress.collectAsState()
    // While true, the progress bar shows and the batch save button is disabled.
    val isBatchProcessing by viewModel.isBatchProcessing.collectAsState()

    // 创建表单状态
    var inputImage by remember { mutableStateOf<Bitmap?>(null) }
    // Holds the background-removed result; null means no processed image exists, which decides
    // what a tap on the image does and whether a label is shown.
    var outputImage by remember { mutableStateOf<Bitmap?>(null) }

    // True shows inputImage even when outputImage exists; both save paths use the same rule, so
    // the saved bitmap is the one on screen.
    var isShowingOriginal by remember { mutableStateOf(false) }
    // Driven by the removal flow's onStart and onCompletion; while true, the image area shows only
    // a spinner.
    var isLoading by remember { mutableStateOf(false) }

    // 裁剪弹窗状态
    var showCropper by remember { mutableStateOf(false) }
    // Captured when the cropper opens, so the dialog keeps working on that bitmap even if
    // inputImage changes meanwhile.
    var cropSourceBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // Empty until chosen. Blank and the uncategorised name both skip the category-tag lookup
    // below.
    var category by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    // The count and its display text are kept apart so the field can hold unparseable input;
    // typing "12a" after "12" leaves wearCount at 12.
    var wearCount by remember { mutableStateOf(0) }
    var wearCountText by remember { mutableStateOf("0") }  // 用于显示的文本状态
    var note by remember { mutableStateOf("") }
    // A snapshot list, so adding or removing a season recomposes the chips; it is copied with
    // toList when saved.
    val selectedSeasons = remember { mutableStateListOf<Season>() } // 适用季节
    // Kept as a State object so the same holder can be handed to the create-tag dialog content,
    // while the delegate below gives this screen plain reads and writes.
    val selectedTagsState = remember { mutableStateOf(setOf<UUID>()) }
    var selectedTags by selectedTagsState // 标签
    // Null means no date was picked; the field then shows an empty string and save passes null.
    var purchaseDate by remember { mutableStateOf<Date?>(null) } // 购买日期
    // Built on every recomposition with the device's default locale; the pattern gives a
    // four-digit year and two-digit month and day, each followed by its Chinese unit character.
    val dateFormatter = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())

    // 获取分类列表和标签列表
    val categoriesState = viewModel.categories.collectAsState()
    // The State object is kept for the create-tag dialog content, and categories delegates to it
    // for the dropdown and TagSelector.
    val categories by categoriesState
    // Global tags are offered whatever category is selected; category tags are merged in below.
    val globalTags by viewModel.globalTags.collectAsState()
    
    // 初始状态下，显示全局标签
    // 当选择了特定分类时，额外显示该分类下的标签
    var categoryTags by remember { mutableStateOf<List<TagEntity>>(emptyList()) }
    
    // 监听category变化，获取对应分类下的标签
    LaunchedEffect(category) {
        // Keyed on category, so choosing another category cancels this collect and starts one for
        // the new name; the collect keeps updating categoryTags for as long as the flow emits.
        if (category.isNotBlank() && category != "未分类") {
            viewModel.getCategoryTags(category).collect { tags ->
                categoryTags = tags
            }
        } else {
            // Clearing here keeps tags from a previously chosen category from staying in the
            // merged list once the category is blanked or set to uncategorised.
            categoryTags = emptyList()
        }
    }
    
    // 合并全局标签和分类标签，确保不重复
    val availableTags = remember(globalTags, categoryTags) {
        (globalTags + categoryTags).distinctBy { it.id }
    }

    // Controls the category dropdown; the anchor toggles it and a dismiss or item choice closes
    // it.
    var isExpanded by remember { mutableStateOf(false) }
    // Same holder-plus-delegate pattern as the tag selection, so the create-tag dialog content can
    // close itself through this holder.
    val showCreateTagDialogState = remember { mutableStateOf(false) }
    var showCreateTagDialog by showCreateTagDialogState // 控制创建标签对话框
    // Opened by the add icon in the category field; every close path also clears newCategoryText.
    var showAddCategoryDialog by remember { mutableStateOf(false) } // 控制添加分类对话框
    // Cleared on confirm, cancel and dismiss, so the dialog reopens empty.
    var newCategoryText by remember { mutableStateOf("") } // 新分类文本
    
    // 控制日期选择对话框
    var showDatePickerDialog by remember { mutableStateOf(false) }
    // 创建日期选择器，默认选中今天
    // The picker's millis are UTC midnights, so today's local date is handed over as one.
    val todayMillis = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    // Remembered state, so todayMillis only sets the selection on first composition; later
    // recompositions keep whatever the user picked.
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = todayMillis, // 明确设置默认值为今天
        selectableDates = object : SelectableDates {
            // Every millisecond value is accepted, so past and future days can both be picked.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                // 允许选择所有日期
                return true
            }
        }
    )

    // 默认是否自动执行抠图（从设置读取）
    var removeBackgroundByDefault by remember { mutableStateOf(true) }

    // 读取设置并初始化表单数据
    LaunchedEffect(Unit) {
        // 读取默认抠图偏好
        removeBackgroundByDefault = context.dataStore.data
            .map { preferences -> preferences[REMOVE_BACKGROUND_BY_DEFAULT_KEY] ?: true }
            .first()
        // 如果是批量导入，加载当前要导入的图片
        if (isBatchImport) {
            // Decodes the view model's current pending image; on null the form stays empty and no
            // category is set.
            val batchImage = viewModel.getCurrentPendingImageAsBitmap(context)
            if (batchImage != null) {
                inputImage = batchImage
                // selectedCategory is read when this effect runs, so a later change to it does not
                // reach the form until the next image loads.
                category = selectedCategory ?: "未分类"
            }
        } else if (timelineImageId != null) {
            // 如果是从时间轴导入，加载时间轴图片
            val timelineImage = timelineViewModel.getTimelineImageById(timelineImageId)
            // Setting inputImage here restarts the background-removal effect for the timeline
            // bitmap.
            if (timelineImage != null) {
                inputImage = timelineImage.imageData
            }
        }
    }

    // 选择图片的启动器
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The chosen app returns the picked image as the result intent's data URI; a cancelled
            // result or a missing URI leaves the current image as it is.
            val uri: Uri? = result.data?.data
            if (uri != null) {
                // Decoding the URI into a bitmap and assigning it restarts the background-removal
                // effect, which then fills or clears outputImage.
                inputImage = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            }
        }
    }

    // 记住的图片来源应用（长按图片区域可更换）
    val preferredPicker by remember { context.dataStore.data.map { it[PREFERRED_IMAGE_PICKER_COMPONENT_KEY] } }.collectAsState(null)
    // Set by a long press on the image area outside batch mode; the dialog lets the user pick the
    // image-source app.
    var showImageSourcePicker by remember { mutableStateOf(false) }
    // onChosen is a plain callback, so the DataStore edit needs this scope to run its suspend
    // block.
    val scope = rememberCoroutineScope()
    if (showImageSourcePicker) {
        // The chosen component is saved as a flattened string and also used at once for this pick,
        // so the stored preference and the app that opens match.
        ImageSourceAppPickerDialog(
            onDismiss = { showImageSourcePicker = false },
            onChosen = { component ->
                showImageSourcePicker = false
                scope.launch { context.dataStore.edit { it[PREFERRED_IMAGE_PICKER_COMPONENT_KEY] = component.flattenToString() } }
                pickMedia.launch(imagePickerIntent(context, Intent(Intent.ACTION_PICK).setType("image/*"), component.flattenToString()))
            },
            currentComponent = preferredPicker
        )
    }

    // Created once per composition lifetime and reused for every image this screen processes.
    val removeBg = remember { RemoveBg(context) }

    // 当输入图片或默认开关变化时：
    // - 若开启自动抠图：执行去除背景并展示结果
    // - 若关闭自动抠图：仅显示原图，留待进入裁剪弹窗手动选择
    LaunchedEffect(inputImage, removeBackgroundByDefault) {
        // Keyed on the image and the preference, so either change cancels an in-flight removal
        // before starting the new branch.
        if (inputImage != null) {
            // Removal path: the flow's emitted bitmap becomes outputImage and is shown in place of
            // the original.
            if (removeBackgroundByDefault) {
                // 自动抠图
                removeBg.clearBackground(inputImage!!)
                    .onStart {
                        // Clearing the old result in onStart keeps a previous image's processed
                        // bitmap from being shown or saved while the new one is processed.
                        isLoading = true
                        isShowingOriginal = false
                        outputImage = null
                    }
                    .onCompletion { isLoading = false }
                    .collect { resultBitmap ->
                        outputImage = resultBitmap
                    }
            } else {
                // 手动裁剪：显示原图，等待用户点击前往裁剪
                outputImage = null
                // Without automatic removal, only the original is shown; labels need an
                // outputImage, so none appears and the corner button opens the cropper.
                isShowingOriginal = true
                isLoading = false
            }
        } else {
            // 没有图片时复位
            outputImage = null
            // With no image, every display flag returns to its initial value.
            isShowingOriginal = false
            isLoading = false
        }
    }

    // 自动打开图片选择
    LaunchedEffect(Unit) {
        // Runs once, and only when no batch or timeline source was given and no image is set yet.
        if (!isBatchImport && timelineImageId == null && inputImage == null) {
            // 使用系统选择器，更适合挑选第三方应用本地图片
            val pickIntent = Intent(Intent.ACTION_PICK).apply {
                type = "image/*"
            }
            // Reads the preference straight from DataStore with first(), because preferredPicker
            // starts at null until its collection emits.
            val chooser = imagePickerIntent(context, pickIntent, context.dataStore.data.first()[PREFERRED_IMAGE_PICKER_COMPONENT_KEY])
            // If the remembered app no longer resolves, imagePickerIntent falls back to the
            // chooser, so this launch opens one or the other.
            pickMedia.launch(chooser)
        }
    }

    // The top bar holds back, reset, the batch skip action and the single-item save; the batch
    // save sits at the bottom of the body.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("添加衣物") },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        // navigateUp leaves without saving; form state is dropped with this
                        // composition.
                        Icon(
                            painterResource(R.drawable.lucide_arrow_left),
                            contentDescription = "返回"
                        )
                    }
                },
                actions = {
                    // 重置按钮
                    IconButton(onClick = {
                        // 重置表单
                        category = ""
                        price = ""
                        wearCount = 0
                        wearCountText = "0"
                        note = ""
                        selectedSeasons.clear()
                        selectedTags = emptySet()
                        purchaseDate = null
                    }) {
                        // The reset action clears only the form fields; inputImage, outputImage
                        // and the display toggle keep their values.
                        Icon(Icons.Default.Refresh, contentDescription = "重置")
                    }
                    
                    // 批量导入时显示跳过按钮
                    if (isBatchImport && pendingImages.isNotEmpty()) {
                        // Shown only in batch mode while images are pending; the callback receives
                        // the next bitmap or null.
                        TextButton(onClick = {
                            viewModel.skipCurrentImageAndNext(context) { newImage ->
                                // 加载下一张图片；没有下一张时回到衣橱
                                if (newImage == null) navController.popBackStack()
                                // With no next image the back stack is popped, and the assignments
                                // below still run, setting inputImage to null and resetting the
                                // form.
                                inputImage = newImage
                                // 获取并更新category变量
                                category = selectedCategory ?: "未分类"
                                // 重置所有表单状态
                                price = ""
                                // Each field is cleared here as in the batch save callback, so a
                                // skipped image's entries do not carry over to the next one.
                                wearCount = 0
                                wearCountText = "0"
                                note = ""
                                selectedSeasons.clear()
                                selectedTags = emptySet()
                                purchaseDate = null
                                // Clearing outputImage removes the skipped image's result; the new
                                // inputImage restarts the removal effect as well.
                                outputImage = null
                            }
                        }) {
                            // Skip loads the next image without saving the current one.
                            Text("跳过")
                        }
                    }

                    // 非批量导入时的保存按钮
                    if (!isBatchImport) {
                        // The single-item save; a null image makes the click do nothing.
                        IconButton(onClick = {
                            // 保存当前显示的图片（去背景结果或原图）
                            val imageToSave = if (!isShowingOriginal && outputImage != null) outputImage else inputImage
                            imageToSave?.let { img ->
                                val settings = ClothingItemSettings(
                                    categoryName = category
                                )
                                // Every field of the form is saved, parsed as in the batch save below.
                                viewModel.saveClothingItem(img, isClothes = true, navController, settings = settings,
                                    price.toDoubleOrNull(), wearCount, note.ifBlank { null }, selectedSeasons.toList(), selectedTags.toList(), purchaseDate)
                            }
                        }) {
                            // Save sits in the top bar only outside batch mode; batch mode uses
                            // the bottom button instead.
                            Icon(Icons.Default.Check, contentDescription = "保存")
                        }
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
        ) {
            // The 80dp bottom padding in batch mode keeps the scrollable form clear of the save
            // bar drawn over it at the bottom of the Box.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = if (isBatchImport) 80.dp else 0.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // 图片 + 去背景区域
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(250.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                        .combinedClickable(onLongClick = { if (!isBatchImport) showImageSourcePicker = true }) {
                            // In batch mode a tap can only toggle between original and result,
                            // since the image comes from the queue; with no result the tap does
                            // nothing.
                            if (isBatchImport) {
                                // 批量导入模式下，不允许重新选择图片，只能处理当前图片
                                if (outputImage != null) {
                                    // Toggling is only allowed when a processed image exists to
                                    // switch to.
                                    isShowingOriginal = !isShowingOriginal
                                }
                            } else {
                                // 非批量导入模式下：无结果图时重新选择图片，否则切换显示
                                if (outputImage == null) {
                                    // 使用系统选择器，更适合挑选第三方应用本地图片
                                    val pickIntent = Intent(Intent.ACTION_PICK).apply {
                                        // ACTION_PICK with an image MIME type lets apps that serve
                                        // local images answer the request.
                                        type = "image/*"
                                    }
                                    // Uses the collected preferredPicker state; if it has not
                                    // emitted yet it is null and the chooser opens.
                                    val chooser = imagePickerIntent(context, pickIntent, preferredPicker)
                                    pickMedia.launch(chooser)
                                } else {
                                    // With a result present, a tap switches between the processed
                                    // image and the original.
                                    isShowingOriginal = !isShowingOriginal
                                }
                            }
                        },
                    contentAlignment = Alignment.Center // 确保内部所有内容在Box中居中
                ) {
                    // The spinner replaces the image and its controls while removal runs.
                    if (isLoading) {
                        CircularProgressIndicator()
                    } else if (inputImage != null) {
                        // 显示图片
                        val displayImage = when {
                            // Same selection rule as both save paths: the processed image unless
                            // the original is toggled on or no result exists.
                            !isShowingOriginal && outputImage != null -> outputImage // 显示去背景图片
                            else -> inputImage // 显示原始图片
                        }
                        // displayImage falls back to inputImage, which this branch has already
                        // checked is non-null, so the assertion holds.
                        Image(
                            bitmap = displayImage!!.asImageBitmap(),
                            contentDescription = "衣物图片",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )

                        // 添加图片标签
                        val labelText = when {
                            // Labels show only when a processed result exists, telling the user
                            // which of the two images is displayed.
                            outputImage != null && isShowingOriginal -> "显示原图(点击切换)"
                            outputImage != null && !isShowingOriginal -> "已移除背景(点击切换)"
                            else -> ""
                        }
                        // An empty label, when no result exists, draws no text strip.
                        if (labelText.isNotEmpty()) {
                            Text(
                                text = labelText,
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .background(Color.Black.copy(alpha = 0.5f))
                                    .padding(4.dp)
                                    .fillMaxWidth(),
                                color = Color.White
                            )
                        }
                        // 右上角按钮：已去背景时切换原图/结果，否则打开裁剪弹窗
                        IconButton(
                            onClick = {
                                if (outputImage != null) {
                                    // 已去背景：在原图与去背景结果间切换显示
                                    isShowingOriginal = !isShowingOriginal
                                } else {
                                    // 未去背景：打开裁剪弹窗手动裁剪
                                    cropSourceBitmap = inputImage
                                    // Reached only when no processed image exists, so the cropper
                                    // always receives the original input bitmap.
                                    showCropper = true
                                }
                            },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(8.dp)
                                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                        ) {
                            // The corner button either toggles the processed view or opens the
                            // cropper, depending on outputImage.
                            Icon(
                                Icons.Default.AutoFixHigh,
                                contentDescription = "去除背景",
                                tint = Color.White
                            )
                        }
                    } else {
                        // Placeholder shown before any image is loaded; tapping it outside batch
                        // mode opens the picker.
                        Text("点击选择衣物图片")
                    }
                }
                // Section header for the category, price, wear count and purchase date fields.
                Text(
                    text = "基本信息",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )

                // 分类
                ExposedDropdownMenuBox(
                    expanded = isExpanded,
                    onExpandedChange = {  isExpanded = !isExpanded},
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Read-only: category changes only through the menu, the add-category dialog,
                    // reset, or batch loading and skipping.
                    OutlinedTextField(
                        value = category,
                        onValueChange = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(),
                        label = { Text("分类") },
                        readOnly = true,
                        trailingIcon = {
                            Icon(Icons.Default.Add, null, modifier = Modifier.clickable {
                                // The add icon opens the new-category dialog instead of toggling
                                // the menu.
                                showAddCategoryDialog = true
                            },)
                        }
                    )

                    // Lists the view model's category names; choosing one sets category and so
                    // restarts the category-tag effect.
                    ExposedDropdownMenu(
                        expanded = isExpanded,
                        onDismissRequest = { isExpanded = false }
                    ) {
                        // An empty categories list gives an empty menu; new names can still be
                        // added with the add icon.
                        categories.forEach {
                            // Each item sets the category and closes the menu in one click.
                            DropdownMenuItem(
                                text = { Text(it) },
                                onClick = {
                                    category = it
                                    isExpanded = false
                                }
                            )
                        }
                    }
                }

                // 价格
                OutlinedTextField(
                    value = price,
                    onValueChange = { price = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("价格") },
                    placeholder = { Text("0.00") },
                    leadingIcon = { Text("¥") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )

                // 穿着次数
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label takes the remaining width so the minus, field and plus controls
                    // stay packed to the right.
                    Text(
                        text = "穿着次数",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Decrement floors at zero, so 0 stays 0; the text is rewritten to match the
                    // count.
                    IconButton(
                        onClick = {
                            wearCount = maxOf(0, wearCount - 1)
                            wearCountText = wearCount.toString()
                        }
                    ) {
                        // Plain text inside an IconButton serves as the minus glyph.
                        Text("-")
                    }
                    // Only text that parses as an Int updates wearCount; otherwise the count keeps
                    // its last valid value while the text shows what was typed.
                    OutlinedTextField(
                        value = wearCountText,
                        onValueChange = {
                            wearCountText = it
                            it.toIntOrNull()?.let { count -> wearCount = count }
                        },
                        modifier = Modifier 
                            .width(76.dp)
                            .padding(horizontal = 2.dp),
                        textStyle = MaterialTheme.typography.bodyLarge.copy(textAlign = TextAlign.Center),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    // Increment updates the count first and then rewrites the text from it, so
                    // both stay in step.
                    IconButton(
                        onClick = {
                            wearCount += 1
                            wearCountText = wearCount.toString()
                        }
                    ) {
                        // Plain text inside an IconButton serves as the plus glyph.
                        Text("+")
                    }
                }
                
                // 购买日期
                val formattedPurchaseDate = purchaseDate?.let { dateFormatter.format(it) } ?: ""
                // Read-only; only the date dialog's confirm sets purchaseDate, and the field shows
                // it through dateFormatter.
                OutlinedTextField(
                    value = formattedPurchaseDate,
                    onValueChange = { },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text("购买日期") },
                    placeholder = { Text("请选择购买日期") },
                    leadingIcon = { Icon(Icons.Default.DateRange, null) },
                    trailingIcon = {
                        IconButton(onClick = { showDatePickerDialog = true }) {
                            // Opens the same date dialog as the confirm flow below.
                            Text("\uD83D\uDCC5")  // 📅 日历图标
                        }
                    }
                )

                // 适用季节
                Text(
                    text = "适用季节",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // One chip per season, spaced 8dp apart in a single row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // ALL_SEASON is left out, so only individual seasons can be chosen; any other
                    // value would get an empty label.
                    Season.values().filter { it != Season.ALL_SEASON }.forEach { season ->
                        val isSelected = selectedSeasons.contains(season)
                        // Maps each season to its displayed Chinese name.
                        val name = when (season) {
                            Season.SPRING -> "春季"
                            Season.SUMMER -> "夏季"
                            Season.AUTUMN -> "秋季"
                            Season.WINTER -> "冬季"
                            else -> ""
                        }
                        // Clicking toggles membership in selectedSeasons, and a check icon marks
                        // the chips that are selected.
                        FilterChip(
                            selected = isSelected,
                            onClick = { if (isSelected) selectedSeasons.remove(season) else selectedSeasons.add(season) },
                            label = { Text(name) },
                            leadingIcon = {
                                if (isSelected) Icon(Icons.Default.Check, null)
                            }
                        )
                    }
                }

                // 标签选择
                Text(
                    text = "标签",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // 获取标签分组
                val allTagGroups by viewModel.allTagGroups.collectAsState()
                // availableTags is global plus category tags with duplicates removed by id;
                // distinctBy keeps the first occurrence, so on a shared id the global entry is
                // kept.
                TagSelector(
                    selectedTags = selectedTags,
                    availableTags = availableTags, // 传递合并后的标签
                    availableTagGroups = allTagGroups, // 传递标签分组
                    onTagToggle = { tagId ->
                        // 切换标签选择状态
                        selectedTags = if (selectedTags.contains(tagId)) {
                            // Set minus and plus build new sets, and reassigning the delegated
                            // state is what triggers recomposition.
                            selectedTags - tagId
                        } else {
                            // A tag not yet selected is added to a new set.
                            selectedTags + tagId
                        }
                    },
                    onCreateTag = { tag ->
                        // 创建新标签并选中
                        viewModel.createTag(tag.name) { newTag ->
                            if (newTag != null) {
                                // A null result from createTag leaves the selection unchanged;
                                // otherwise the new tag is selected at once.
                                selectedTags = selectedTags + newTag.id
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    onRequestCreateTag = { showCreateTagDialog = true }, // 添加标签按钮点击事件
                    availableCategories = categories,
                    currentCategory = category // 当前选择的分类
                )

                // 备注
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    label = { Text("备注") },
                    placeholder = { Text("添加备注...") },
                    maxLines = 5
                )
            }

            // The bottom save bar appears only in batch mode while images are pending, drawn over
            // the padded form.
            if (isBatchImport && pendingImages.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(16.dp)
                ) {
                    // 显示处理进度条
                    if (isBatchProcessing) {
                        // The progress block shows only while batch processing runs.
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // Shows processed count over pending total, e.g. "2/5".
                            Text(
                                text = "正在批量处理图片... $batchProcessingProgress/${pendingImages.size}",
                                modifier = Modifier.padding(bottom = 8.dp),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // The fraction is progress over pending count, e.g. 3 of 4 gives 0.75;
                            // coerceIn caps it at 1 if progress exceeds the pending count.
                            LinearProgressIndicator(
                                progress = { 
                                    val fraction = if (pendingImages.isNotEmpty()) {
                                        // Division happens only with a non-empty list, so there is
                                        // no divide by zero.
                                        batchProcessingProgress.toFloat() / pendingImages.size
                                    } else {
                                        // An empty list gives zero progress.
                                        0f
                                    }
                                    fraction.coerceIn(0f, 1f)
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(8.dp)
                                    .clip(RoundedCornerShape(4.dp)),
                                color = MaterialTheme.colorScheme.primary,
                                trackColor = MaterialTheme.colorScheme.surfaceVariant
                            )
                            // Spacing between the progress bar and the save button.
                            Spacer(modifier = Modifier.height(16.dp))
                        }
                    }
                    
                    // Batch save: saves the displayed image with the form fields and asks the view
                    // model for the next image.
                    Button(
                        onClick = {
                            // 批量导入时的保存逻辑：保存当前显示的图片并加载下一张
                            val imageToSave = if (!isShowingOriginal && outputImage != null) outputImage else inputImage
                            if (imageToSave != null) {
                                // Only the category name goes into the settings object; every
                                // other field is passed as its own argument.
                                val settings = ClothingItemSettings(categoryName = category)
                                // Arguments are parsed as in the single-item save: unparseable
                                // price becomes null and a blank note becomes null.
                                viewModel.saveClothingItemAndNext(
                                    imageToSave,
                                    isClothes = true,
                                    navController,
                                    settings,
                                    price.toDoubleOrNull(),
                                    wearCount,
                                    note.ifBlank { null },
                                    selectedSeasons.toList(),
                                    selectedTags.toList(),
                                    purchaseDate
                                ) { newImage ->
                                    // 加载下一张图片
                                    inputImage = newImage
                                    // 重置所有表单状态
                                    category = "未分类"
                                    // The callback resets the category to the uncategorised name,
                                    // unlike the skip path, which takes it from selectedCategory.
                                    price = ""
                                    wearCount = 0
                                    wearCountText = "0"
                                    note = ""
                                    selectedSeasons.clear()
                                    selectedTags = emptySet()
                                    purchaseDate = null
                                    // Clearing outputImage keeps the saved image's result from
                                    // showing against the next input; the new inputImage also
                                    // restarts removal.
                                    outputImage = null
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isBatchProcessing // 批量处理时禁用按钮
                    ) {
                        // Shows the one-based position, e.g. index 0 of 3 reads "1/3", or the busy
                        // text while processing.
                        Text(
                            if (isBatchProcessing) "处理中..."
                            else "保存 (${currentImportIndex + 1}/${pendingImages.size})"
                        )
                    }
                }
            }
        }
    }
    // The cropper is drawn outside the Scaffold so it overlays the whole screen.
    if (showCropper) {
        // Copied to a local so the null check can smart-cast the bitmap for the dialog.
        val src = cropSourceBitmap
        if (src != null) {
            // The cropped bitmap replaces inputImage, which restarts the removal effect; with
            // removal on by default, the crop is then processed automatically.
            TransparentCropperDialog(
                sourceBitmap = src,
                exportMaxSize = 1024,
                onConfirm = { cropped ->
                    // 覆盖原图为裁剪后的位图（不去背景）
                    inputImage = cropped
                    outputImage = null
                    isShowingOriginal = true
                    isLoading = false
                    showCropper = false
                },
                onDismiss = {
                    showCropper = false
                }
            )
        } else {
            // With no source bitmap the flag is cleared during composition, so the cropper does
            // not stay requested.
            showCropper = false
        }
    }
    
    // 添加分类对话框
    if (showAddCategoryDialog) {
        // Creates a category and selects it; blank input is ignored and the dialog stays open.
        AlertDialog(
            onDismissRequest = { 
                showAddCategoryDialog = false
                newCategoryText = ""
            },
            title = { Text("添加分类") },
            text = {
                OutlinedTextField(
                    value = newCategoryText,
                    onValueChange = { newCategoryText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("分类名称") }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (newCategoryText.isNotBlank()) {
                            // The new name is selected right after createCategory is called,
                            // without waiting for the categories list to update.
                            viewModel.createCategory(newCategoryText)
                            category = newCategoryText
                            showAddCategoryDialog = false
                            newCategoryText = ""
                        }
                    }
                ) {
                    // Confirm does nothing until the name has non-blank text.
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showAddCategoryDialog = false
                        newCategoryText = ""
                    }
                ) {
                    // Cancel clears the text so the next open starts empty.
                    Text("取消")
                }
            }
        )
    }
    
    // 日期选择对话框
    if (showDatePickerDialog) {
        // Example of the conversion on confirm: in a UTC+8 zone, a picked day is stored as local
        // midnight, which is 16:00 UTC on the previous day, and the formatter shows the picked
        // day.
        DatePickerDialog(
            onDismissRequest = { showDatePickerDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        // 获取选择的日期并更新
                        // The picker's millis are UTC midnight of the picked day; the day is kept as local midnight.
                        datePickerState.selectedDateMillis?.let { millis ->
                            purchaseDate = Date.from(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant())
                        }
                        showDatePickerDialog = false
                    }
                ) {
                    // With no selection in the picker, confirm just closes the dialog and keeps
                    // the previous date.
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDatePickerDialog = false
                    }
                ) {
                    // Cancel closes without touching purchaseDate.
                    Text("取消")
                }
            }
        ) {
            // Shares datePickerState with the confirm button, which reads selectedDateMillis from
            // it.
            DatePicker(
                state = datePickerState,
                title = { Text("选择购买日期", modifier = Modifier.padding(16.dp)) }
            )
        }
    }
    
    // 创建标签弹窗
    if (showCreateTagDialog) {
        // Dismissing outside the card clears the same flag that the content holder can also clear.
        Dialog(onDismissRequest = { showCreateTagDialog = false }) {
            // The card gives the tag-creation content rounded corners and padding inside the
            // dialog window.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(16.dp)
            ) {
                // Passes the holder objects rather than their values, so the content can change
                // the tag selection and close the dialog, and this screen sees the change.
                AddClothingScreenColumnContent(viewModel, showCreateTagDialogState, selectedTagsState, categoriesState)(this)
            }
        }
    }
}

/**
 * The remembered image app opens directly; without one (or when it is gone) the system chooser opens and
 * ImagePickerChosenReceiver remembers the app the user picks there.
 */
internal fun imagePickerIntent(context: Context, pickIntent: Intent, preferred: String?): Intent =
    preferred?.let { ComponentName.unflattenFromString(it) }?.let { Intent(pickIntent).setComponent(it) }
        ?.takeIf { context.packageManager.resolveActivity(it, 0) != null }
        ?: Intent.createChooser(pickIntent, "请选择图片来源应用", PendingIntent.getBroadcast(context, 0,
            Intent(context, ImagePickerChosenReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)

// Top-level helpers of the add-clothing screen: reads and writes of the screen's state holders,
// plus the function that starts image cropping.
private fun getPendingImages(pendingImages: State<List<ByteArray>>): List<ByteArray> = pendingImages.value
/**
 * Each getter returns the holder's current value; reading it inside a composable subscribes that
 * composable to later changes.
 */
private fun getCurrentImportIndex(currentImportIndex: State<Int>): Int = currentImportIndex.value
private fun getSelectedCategory(selectedCategory: State<String>): String = selectedCategory.value
private fun getBatchProcessingProgress(batchProcessingProgress: State<Int>): Int = batchProcessingProgress.value
private fun getIsBatchProcessing(isBatchProcessing: State<Boolean>): Boolean = isBatchProcessing.value
private fun getInputImage(inputImage: MutableState<Bitmap?>): Bitmap? = inputImage.value

/**
 * Each setter writes value on the holder, so composables reading the same holder recompose.
 */
private fun setInputImage(inputImage: MutableState<Bitmap?>, value: Bitmap?) {
    inputImage.value = value
}

private fun setOutputImage(outputImage: MutableState<Bitmap?>, value: Bitmap?) {
    outputImage.value = value
}

private fun getOutputImage(outputImage: MutableState<Bitmap?>): Bitmap? = outputImage.value
private fun getIsShowingOriginal(isShowingOriginal: MutableState<Boolean>): Boolean = isShowingOriginal.value

private fun setIsShowingOriginal(isShowingOriginal: MutableState<Boolean>, value: Boolean) {
    isShowingOriginal.value = value
}

private fun getIsLoading(isLoading: MutableState<Boolean>): Boolean = isLoading.value

private fun setIsLoading(isLoading: MutableState<Boolean>, value: Boolean) {
    isLoading.value = value
}

private fun getShowCropper(showCropper: MutableState<Boolean>): Boolean = showCropper.value

private fun setShowCropper(showCropper: MutableState<Boolean>, value: Boolean) {
    showCropper.value = value
}

private fun getCropSourceBitmap(cropSourceBitmap: MutableState<Bitmap?>): Bitmap? = cropSourceBitmap.value

private fun setCropSourceBitmap(cropSourceBitmap: MutableState<Bitmap?>, value: Bitmap?) {
    cropSourceBitmap.value = value
}

private fun getCategory(category: MutableState<String>): String = category.value

/**
 * The internal setters are visible across the module, while the private ones can only be used
 * within this file.
 */
internal fun setCategory(category: MutableState<String>, value: String) {
    category.value = value
}

private fun getPrice(price: MutableState<String>): String = price.value

private fun setPrice(price: MutableState<String>, value: String) {
    price.value = value
}

private fun getWearCount(wearCount: MutableState<Int>): Int = wearCount.value

private fun setWearCount(wearCount: MutableState<Int>, value: Int) {
    wearCount.value = value
}

private fun getWearCountText(wearCountText: MutableState<String>): String = wearCountText.value

private fun setWearCountText(wearCountText: MutableState<String>, value: String) {
    wearCountText.value = value
}

private fun getNote(note: MutableState<String>): String = note.value

private fun setNote(note: MutableState<String>, value: String) {
    note.value = value
}

private fun getPurchaseDate(purchaseDate: MutableState<Date?>): Date? = purchaseDate.value

internal fun setPurchaseDate(purchaseDate: MutableState<Date?>, value: Date?) {
    purchaseDate.value = value
}

private fun getCategories(categories: State<List<String>>): List<String> = categories.value
private fun getGlobalTags(globalTags: State<List<TagEntity>>): List<TagEntity> = globalTags.value
private fun getCategoryTags(categoryTags: MutableState<List<TagEntity>>): List<TagEntity> = categoryTags.value

internal fun setCategoryTags(categoryTags: MutableState<List<TagEntity>>, value: List<TagEntity>) {
    categoryTags.value = value
}

private fun getIsExpanded(isExpanded: MutableState<Boolean>): Boolean = isExpanded.value

private fun setIsExpanded(isExpanded: MutableState<Boolean>, value: Boolean) {
    isExpanded.value = value
}

private fun getShowCreateTagDialog(showCreateTagDialog: MutableState<Boolean>): Boolean = showCreateTagDialog.value

internal fun setShowCreateTagDialog(showCreateTagDialog: MutableState<Boolean>, value: Boolean) {
    showCreateTagDialog.value = value
}

private fun getShowAddCategoryDialog(showAddCategoryDialog: MutableState<Boolean>): Boolean = showAddCategoryDialog.value

internal fun setShowAddCategoryDialog(showAddCategoryDialog: MutableState<Boolean>, value: Boolean) {
    showAddCategoryDialog.value = value
}

/**
 * Reads the pending new-category name from the holder passed in.
 */
internal fun getNewCategoryText(newCategoryText: MutableState<String>): String = newCategoryText.value

internal fun setNewCategoryText(newCategoryText: MutableState<String>, value: String) {
    newCategoryText.value = value
}

private fun getShowDatePicker(showDatePicker: MutableState<Boolean>): Boolean = showDatePicker.value

internal fun setShowDatePicker(showDatePicker: MutableState<Boolean>, value: Boolean) {
    showDatePicker.value = value
}

private fun getRemoveBackgroundByDefault(removeBackgroundByDefault: MutableState<Boolean>): Boolean = removeBackgroundByDefault.value

private fun setRemoveBackgroundByDefault(removeBackgroundByDefault: MutableState<Boolean>, value: Boolean) {
    removeBackgroundByDefault.value = value
}

// Crops the processed image unless the original is shown or no processed image exists.
private fun startImageCropping(
    context: Context,
    isShowingOriginal: MutableState<Boolean>,
    outputImage: MutableState<Bitmap?>,
    inputImage: MutableState<Bitmap?>,
    cropSourceBitmap: MutableState<Bitmap?>,
    showCropper: MutableState<Boolean>
) {
    // Example: with outputImage set and isShowingOriginal false, the processed bitmap is used;
    // toggling to the original switches to inputImage.
    val imageToCrop = if (getIsShowingOriginal(isShowingOriginal) || getOutputImage(outputImage) == null) {
        getInputImage(inputImage)
    } else {
        getOutputImage(outputImage)
    }

    // The source is stored before the flag is raised, because the showCropper branch reads
    // cropSourceBitmap and closes itself if it is null.
    if (imageToCrop != null) {
        setCropSourceBitmap(cropSourceBitmap, imageToCrop)
        setShowCropper(showCropper, true)
    } else {
        // With neither image present, a short toast is shown and the cropper stays closed.
        Toast.makeText(context, "没有可裁剪的图片", Toast.LENGTH_SHORT).show()
    }
}
