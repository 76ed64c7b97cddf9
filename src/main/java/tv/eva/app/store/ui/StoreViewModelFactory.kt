/*
 * Factory that ignores the requested class and always builds a StoreViewModel from the application
 * context.
 */
package tv.eva.app.store.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class StoreViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        StoreViewModel(context.applicationContext) as T
}
