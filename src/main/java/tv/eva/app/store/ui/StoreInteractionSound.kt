package tv.eva.app.store.ui

import android.view.SoundEffectConstants
import android.view.View

// Plays an explicit focus cue when sounds are enabled.
internal object StoreInteractionSound {
    /**
     * Volatile so a change made on one thread is seen by others.
     */
    @Volatile
    var enabled: Boolean = true

    fun playFocus(view: View) {
        if (enabled) view.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN)
    }
}
