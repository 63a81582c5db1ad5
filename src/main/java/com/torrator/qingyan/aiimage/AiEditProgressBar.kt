package com.torrator.qingyan.aiimage

import aiedit.SliderListener
import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * Brush size slider of the AI erase page (0..100, starting at 30): reports each progress change
 * and when the finger goes down on it and comes up.
 */
class AiEditProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatSeekBar(context, attrs) {

    private var listener: SliderListener? = null

    init {
        max = 100
        progress = 30
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                listener?.onProgressChanged(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                listener?.onTouchChanged(true)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                listener?.onTouchChanged(false)
            }
        })
    }

    fun setListener(listener: SliderListener?) {
        this.listener = listener
    }
}
