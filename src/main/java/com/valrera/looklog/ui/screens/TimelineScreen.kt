/*
 * Builds the timeline screen: it collects image, clothing and outfit flows from three view models
 * and renders one card per image in a lazy list. It also drives three overlays from local state: a
 * date picker whose chosen day opens AddOutfitComponent, an error dialog, and a
 * location-permission request. Each card's weather tap hands the permission launcher and all
 * weather state to WeatherRecordingAction. The recording path writes back isRecordingWeather,
 * hasError and errorMessage. pendingWeatherImageId carries the tapped image across the permission
 * round trip.
 */
package com.valrera.looklog.ui.screens

import android.Manifest
import android.app.Application
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.valrera.looklog.ui.components.AddOutfitComponent
import com.valrera.looklog.viewmodels.ViewModelProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID

/**
 * 时间线：按日期倒序显示每日穿搭照片，可为某天添加穿搭、记录今日天气，并进入月视图和详情。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimelineScreen(navController: NavHostController) {
    val context = LocalContext.current
    val application = context.applicationContext as Application
    // remember keeps each view model reference for the life of this composition, so recomposition
    // does not ask ViewModelProvider again; all three are obtained with the application context
    // rather than the activity.
    val timelineViewModel = remember { ViewModelProvider.getTimelineViewModel(application) }
    val closetViewModel = remember { ViewModelProvider.getClosetViewModel(application) }
    val outfitViewModel = remember { ViewModelProvider.getOutfitViewModel(application) }
    // collectAsState turns each flow into state, so every new emission recomposes the list and the
    // inputs passed to AddOutfitComponent.
    val timelineImages by timelineViewModel.timelineImages.collectAsState()
    val allClothingItems by closetViewModel.allClothingItems.collectAsState()
    val savedOutfits by outfitViewModel.allOutfits.collectAsState()
    val coroutineScope = rememberCoroutineScope()

    val showDatePicker = remember { mutableStateOf(false) }
    // A non-null date means AddOutfitComponent is shown for that day; its onDismiss sets it back
    // to null.
    val addOutfitDate = remember { mutableStateOf<LocalDate?>(null) }
    // True while a weather request is running; it blocks further weather taps on every card.
    val isRecordingWeather = remember { mutableStateOf(false) }
    val refreshTrigger = remember { mutableStateOf(0) }
    val hasError = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // Holds the image whose weather should be recorded once the permission dialog returns; null
    // means no request is waiting.
    val pendingWeatherImageId = remember { mutableStateOf<UUID?>(null) }
    // Fine and coarse location are requested together, and either one being granted is enough,
    // both here and in requestWeatherRecording.
    val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        PermissionResultHandler(permissions)
        // With no waiting image id, the result is ignored after PermissionResultHandler has run.
        val imageId = pendingWeatherImageId.value ?: return@rememberLauncherForActivityResult
        // Cleared before recording, so a later permission result cannot record weather for the
        // same image again.
        pendingWeatherImageId.value = null
        if (permissions.values.any { it }) {
            recordWeatherAtCurrentLocation(context, coroutineScope, timelineViewModel, isRecordingWeather, refreshTrigger, hasError, errorMessage, imageId)
        } else {
            Toast.makeText(context, "需要位置权限才能记录天气", Toast.LENGTH_SHORT).show()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("穿搭日记") },
                actions = {
                    IconButton(onClick = { navController.navigate("month_view") }) {
                        Icon(Icons.Default.CalendarMonth, contentDescription = "月视图")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showDatePicker.value = true }) {
                Icon(Icons.Default.Add, contentDescription = "添加穿搭")
            }
        }
    ) { padding ->
        if (timelineImages.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("还没有穿搭记录，点击右下角添加", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Keying by id keeps each card's composition attached to its image when the list
                // order changes, for example after an earlier day is added.
                items(timelineImages, key = { it.id }) { image ->
                    val isToday = image.date == LocalDate.now()
                    // Together with isToday, which uses the device zone, this decides whether the
                    // weather row is tappable: only today's card without a stored weather
                    // description qualifies.
                    val hasWeather = image.weatherDescription != null
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            "${image.date.year}年${image.date.monthValue}月${image.date.dayOfMonth}日",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(16.dp)
                        )
                        // A card whose imageData is null shows only the date, description and
                        // weather row; only the image itself navigates to timeline_detail/<id>.
                        image.imageData?.let { bitmap ->
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = "穿搭 ${image.date}",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 400.dp)
                                    .clickable { navController.navigate("timeline_detail/${image.id}") },
                                contentScale = ContentScale.Fit
                            )
                        }
                        // Blank descriptions, including whitespace-only ones, get no text row.
                        if (image.description.isNotBlank()) {
                            Text(image.description, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                        }
                        Box(
                            Modifier.clickable(enabled = isToday && !hasWeather && !isRecordingWeather.value) {
                                // WeatherRecordingAction returns a function, and the trailing ()
                                // calls it at once with the tapped image and all the shared
                                // weather state.
                                WeatherRecordingAction(
                                    image, locationPermissionLauncher, locationPermissions, context, coroutineScope,
                                    timelineViewModel, isRecordingWeather, refreshTrigger, hasError, errorMessage, pendingWeatherImageId
                                )()
                            }
                        ) {
                            // The row receives hasWeather, isToday and the recording flag, the
                            // same values that gate the click above.
                            WeatherRowContent(image, hasWeather, isToday, isRecordingWeather)
                        }
                    }
                }
            }
        }
    }

    if (showDatePicker.value) {
        // The picker works in UTC milliseconds, so today's local date is given as its UTC midnight
        // and read back with UTC on confirm; on a UTC+8 device the chosen day therefore stays the
        // same day and does not shift to the previous one. The state is created inside the if, so
        // each opening starts from today again.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDatePicker.value = false
                    addOutfitDate.value = datePickerState.selectedDateMillis?.let {
                        // If nothing is selected, selectedDateMillis is null and addOutfitDate
                        // becomes null, so no add dialog opens.
                        Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                    }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("取消") } }
        ) {
            DatePicker(state = datePickerState, title = { Text("选择穿搭日期", Modifier.padding(16.dp)) })
        }
    }

    // The confirm click closes the picker and sets the date together, so the add dialog replaces
    // the picker within one recomposition.
    addOutfitDate.value?.let { date ->
        AddOutfitComponent(
            selectedDate = date,
            timelineViewModel = timelineViewModel,
            closetViewModel = closetViewModel,
            outfitViewModel = outfitViewModel,
            allClothingItems = allClothingItems,
            savedOutfits = savedOutfits,
            onDismiss = { addOutfitDate.value = null }
        )
    }

    // A location failure or a failed recording sets hasError and errorMessage, and the dialog
    // shows the message until it is dismissed.
    if (hasError.value) {
        AlertDialog(
            onDismissRequest = { hasError.value = false },
            confirmButton = { TextButton(onClick = { hasError.value = false }) { Text("确定") } },
            title = { Text("出错了") },
            text = { Text(errorMessage.value) }
        )
    }
}
