/*
 * Hands out one shared ClosetViewModel and one shared TimelineViewModel for each factory, and the
 * companion keeps one factory per process. Screens that use it therefore see the same state. A
 * cached model is reused only while its viewModelScope is still active; once a store clears it,
 * the next request builds a new one.
 */
package com.valrera.looklog.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.isActive

class SharedViewModelFactory(private val application: Application) : ViewModelProvider.Factory {

    /**
     * Built on first request, so every caller of this factory receives the same ClosetViewModel
     * instance; built again once a ViewModelStore that held it has cleared it (its scope cancelled).
     */
    private var closetViewModel: ClosetViewModel? = null

    private var timelineViewModel: TimelineViewModel? = null

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Branches are checked in order with isAssignableFrom, so the first class the requested
        // type accepts wins. Any other class throws IllegalArgumentException.
        return when {
            modelClass.isAssignableFrom(ClosetViewModel::class.java) -> {
                (closetViewModel?.takeIf { it.viewModelScope.isActive }
                    ?: ClosetViewModel(application).also { closetViewModel = it }) as T
            }
            modelClass.isAssignableFrom(TimelineViewModel::class.java) -> {
                (timelineViewModel?.takeIf { it.viewModelScope.isActive }
                    ?: TimelineViewModel(application).also { timelineViewModel = it }) as T
            }
            else -> {
                throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
        }
    }

    companion object {
        private var instance: SharedViewModelFactory? = null

        fun getInstance(application: Application): SharedViewModelFactory {
            // Double-checked creation: the first caller's application is kept, and later arguments
            // are ignored.
            return instance ?: synchronized(this) {
                instance ?: SharedViewModelFactory(application).also {
                    instance = it
                }
            }
        }
    }
}
