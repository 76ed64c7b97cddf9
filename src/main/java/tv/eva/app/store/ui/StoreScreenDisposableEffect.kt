/*
 * The cleanup result of a disposable effect. On dispose, it removes the observer from the owner's
 * lifecycle and then calls the view model's onBulkForeground with the stored context and false.
 */
package tv.eva.app.store.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class StoreScreenDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val vm: StoreViewModel,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        vm.onBulkForeground(context, false)
    }
}
