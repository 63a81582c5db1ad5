/*
 * Keeps a view binding that lives only between onCreateView and onDestroyView: onCreateView builds
 * it through createBinding and returns its root, then onViewCreated runs initView before
 * onPostViewCreated. The binding getter throws outside that window, while bindingOrNull returns
 * null there.
 */
package com.torrator.qingyan.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

abstract class BaseViewBindingFragment<VB : ViewBinding> : Fragment() {

    private var viewBinding : VB? = null

    val binding: VB get() = viewBinding ?: throw IllegalStateException("ViewBinding is only valid between onCreateView and onDestroyView.")

    val bindingOrNull: VB? get() = viewBinding

    open fun onPostViewCreated() {

    }

    abstract fun createBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    abstract fun initView()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewBinding = createBinding(inflater, container)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so the fragment does not hold the destroyed view tree; later reads
        // of binding throw.
        viewBinding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        onPostViewCreated()
    }

}
