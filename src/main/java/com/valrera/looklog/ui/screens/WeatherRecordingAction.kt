/*
 * Wraps everything needed to start weather recording for one timeline image into a callable
 * object, so a card can trigger it without passing arguments. Calling it forwards the stored
 * launcher, permissions, context, scope, view model and shared Compose state holders to
 * requestWeatherRecording, together with this image's id. The MutableState holders are the
 * caller's own objects, so values written to them are seen by the composables reading them.
 */
package com.valrera.looklog.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.valrera.looklog.data.repository.TimelineImageRepository
import com.valrera.looklog.viewmodels.TimelineViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * 点击卡片时为该图片请求记录天气
 */
class WeatherRecordingAction(
    private val image: TimelineImageRepository.TimelineImage,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val locationPermissions: Array<String>,
    private val context: android.content.Context,
    private val coroutineScope: CoroutineScope,
    private val timelineViewModel: TimelineViewModel,
    private val isRecordingWeather: MutableState<Boolean>,
    private val refreshTrigger: MutableState<Int>,
    private val hasError: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val pendingWeatherImageId: MutableState<java.util.UUID?>,
) {
    /**
     * As an operator, an instance can be called like a function, for example action(), wherever a
     * no-argument call is expected.
     */
    operator fun invoke() {
        requestWeatherRecording(
            locationPermissionLauncher = locationPermissionLauncher,
            locationPermissions = locationPermissions,
            context = context,
            coroutineScope = coroutineScope,
            timelineViewModel = timelineViewModel,
            isRecordingWeather = isRecordingWeather,
            refreshTrigger = refreshTrigger,
            hasError = hasError,
            errorMessage = errorMessage,
            pendingWeatherImageId = pendingWeatherImageId,
            imageId = image.id
        )
    }
}
