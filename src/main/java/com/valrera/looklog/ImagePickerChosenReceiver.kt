/*
 * Runs when the system chooser reports which target the user picked, reads that component from the
 * intent, and saves its flattened string in the app's DataStore under the preferred image picker
 * key. The save runs on an IO coroutine. goAsync keeps the broadcast open until finish is called
 * in the finally block.
 */
package com.valrera.looklog

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.datastore.preferences.core.edit
import com.valrera.looklog.ui.screens.PREFERRED_IMAGE_PICKER_COMPONENT_KEY
import com.valrera.looklog.ui.screens.dataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * BroadcastReceiver triggered by the chooser when the user selects a target.
 * The chosen component is stored as the preferred image picker.
 */
class ImagePickerChosenReceiver : BroadcastReceiver() {
    companion object {
        const val EXTRA_REMEMBER_IMAGE_PICKER_CHOICE = "remember_choice"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // On API 33 and above, the typed overload is used. Older releases fall back to the
        // deprecated untyped call.
        val chosen: ComponentName? = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        }
        Log.d("ImagePickerReceiver", "chosen=${chosen?.flattenToString()}")
        if (chosen != null) {
            // Without goAsync, the process could be dropped once onReceive returns. A null
            // component skips this, so nothing is written.
            val pending = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    context.dataStore.edit { prefs ->
                        prefs[PREFERRED_IMAGE_PICKER_COMPONENT_KEY] = chosen.flattenToString()
                    }
                    Log.d("ImagePickerReceiver", "Saved preferred picker: ${chosen.flattenToString()}")
                } catch (e: Exception) {
                    Log.e("ImagePickerReceiver", "Failed to save preferred picker", e)
                } finally {
                    pending.finish()
                }
            }
        }
    }
}
