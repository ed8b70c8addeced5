/*
 * Builds ChecklistViewModel instances for a ViewModelProvider, passing in the stored Application,
 * and rejects any other requested class.
 */
package info.dornezo.xianzhi.ui.screen

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel

/**
 * ChecklistViewModel工厂类
 */
class ChecklistViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of ChecklistViewModel, so the
        // unchecked cast to T still holds.
        if (modelClass.isAssignableFrom(ChecklistViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ChecklistViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
