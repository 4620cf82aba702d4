/*
 * Connects the timeline's weather tap to location services and TimelineViewModel.
 * requestWeatherRecording either records at once or stores the image id and launches the
 * permission request, and the screen's launcher callback then makes the same
 * recordWeatherAtCurrentLocation call. Recording reads the newest last-known location and reports
 * through the Compose states passed in. pickWeatherIconForDescription maps a stored description to
 * an icon.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.Umbrella
import androidx.compose.material.icons.filled.WbCloudy
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.content.ContextCompat
import com.valrera.looklog.viewmodels.TimelineViewModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 记录今日天气：已有位置权限时直接按当前位置记录；否则记下待记录的图片并请求权限，
 * 授权后由权限回调继续记录。
 */
fun requestWeatherRecording(
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationPermissions: Array<String>,
    context: Context,
    coroutineScope: CoroutineScope,
    timelineViewModel: TimelineViewModel,
    isRecordingWeather: MutableState<Boolean>,
    refreshTrigger: MutableState<Int>,
    hasError: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    pendingWeatherImageId: MutableState<UUID?>,
    imageId: UUID
) {
    // A single granted permission, fine or coarse, is enough; the check runs on every tap, so a
    // permission revoked in settings is requested again.
    if (locationPermissions.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
        recordWeatherAtCurrentLocation(context, coroutineScope, timelineViewModel, isRecordingWeather, refreshTrigger, hasError, errorMessage, imageId)
    } else {
        // Set before launch so the callback knows which image to record; the callback clears it.
        pendingWeatherImageId.value = imageId
        locationPermissionLauncher.launch(locationPermissions)
    }
}

// 取最近一次已知位置（"纬度,经度"），交给 TimelineViewModel.recordTodayWeather
internal fun recordWeatherAtCurrentLocation(
    context: Context,
    coroutineScope: CoroutineScope,
    timelineViewModel: TimelineViewModel,
    isRecordingWeather: MutableState<Boolean>,
    refreshTrigger: MutableState<Int>,
    hasError: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    imageId: UUID
) {
    val location = try {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are queried, and the fix with the latest time wins; if no
        // provider has a cached fix, maxByOrNull returns null.
        locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (e: SecurityException) {
        null
    }
    // With no location no coroutine starts, so isRecordingWeather is never set and the taps stay
    // enabled.
    if (location == null) {
        hasError.value = true
        errorMessage.value = "无法获取当前位置，请确认已开启定位"
        return
    }
    // 在主线程继续，结果提示需要 Looper
    coroutineScope.launch(Dispatchers.Main) {
        // Set before the suspend call so card taps stay disabled until the result arrives.
        isRecordingWeather.value = true
        // Coordinates are joined with a comma; for example, 10.5 and -20.25 become "10.5,-20.25".
        val result = timelineViewModel.recordTodayWeather(imageId, "${location.latitude},${location.longitude}")
        // Reset before the result is handled, for success and failure alike.
        isRecordingWeather.value = false
        result.onSuccess {
            refreshTrigger.value += 1
            Toast.makeText(context, "已记录天气：$it", Toast.LENGTH_SHORT).show()
        }.onFailure {
            hasError.value = true
            errorMessage.value = "记录天气失败: ${it.message}"
        }
    }
}

/**
 * 按天气描述中的关键字选图标，没有描述时用晴天图标。
 */
fun pickWeatherIconForDescription(description: String?): ImageVector = when {
    description == null -> Icons.Default.WbSunny
    // Checks run in order and the first match wins: "雷阵雨" contains both 雷 and 雨 and gets
    // Thunderstorm.
    description.contains("雷") -> Icons.Default.Thunderstorm
    description.contains("雪") -> Icons.Default.AcUnit
    description.contains("雨") -> Icons.Default.Umbrella
    // "多云" is matched here, before the broader 云 check below, so it gets WbCloudy rather than
    // Cloud.
    description.contains("多云") -> Icons.Default.WbCloudy
    description.contains("阴") || description.contains("云") || description.contains("雾") -> Icons.Default.Cloud
    else -> Icons.Default.WbSunny
}
