package com.torrator.qingyan.core.study.mode

import androidx.fragment.app.Fragment

/**
 * Base of every screen of the study-mode navigation graph. StudyModeMainActivity forwards the
 * user's touches to the screen on top (onUserInteraction); the other hooks are for the screens to
 * override.
 */
open class MainNavigationFragment : Fragment() {

    /** The user touched the screen while this fragment is the primary navigation fragment. */
    open fun onUserInteraction() {}

    /** Called when the study-mode screen comes to the front. */
    open fun onStudyModeShown() {}

    /** Puts the screen back into its first state. */
    open fun onReset() {}

    override fun onResume() {
        super.onResume()
        onStudyModeShown()
    }
}
