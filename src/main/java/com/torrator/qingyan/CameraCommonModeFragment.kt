package com.torrator.qingyan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * The common page of CustomCameraActivity's mode pager (one photo of anything). It holds no
 * controls of its own: the activity's shutter, album and flash serve it, and selecting the page
 * sets the common mode.
 */
class CameraCommonModeFragment : Fragment() {

    companion object {
        fun newInstance() = CameraCommonModeFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)
}
