/*
 * Draws one full-width row with a weather icon chosen from the image's weather description and a
 * single text line beside it. The text is picked by checks in a fixed order: a stored description
 * first, then, for today only, whether recording is running, then a prompt to record, and
 * otherwise a no-record message. Because the recording flag is read from a MutableState, the row
 * recomposes when that flag changes.
 */
package com.valrera.looklog.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valrera.looklog.data.repository.TimelineImageRepository

/**
 * 天气行内容：天气图标 + 天气描述或记录状态文字
 */
@Composable
fun WeatherRowContent(
    image: TimelineImageRepository.TimelineImage,
    hasWeather: Boolean,
    isToday: Boolean,
    isRecordingWeather: androidx.compose.runtime.MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = pickWeatherIconForDescription(image.weatherDescription),
            contentDescription = "天气",
            modifier = Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.primary
        )

        Spacer(modifier = Modifier.width(12.dp))

        Column {
            // The first matching branch wins, so an existing description shows even while
            // recording runs; isToday true with recording and hasWeather false reaches the third
            // branch.
            val descriptionText = when {
                // The !! requires callers to pass hasWeather as true only when weatherDescription
                // is non-null.
                hasWeather -> image.weatherDescription!!
                isToday && isRecordingWeather.value -> "正在记录今日天气..."
                isToday && !hasWeather -> "记录今日天气"
                else -> "暂无天气记录"
            }
            Text(
                descriptionText,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}
