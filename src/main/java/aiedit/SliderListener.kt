package aiedit

/** Listener of aiimage.AiEditProgressBar (the brush size slider). */
interface SliderListener {
    fun onTouchChanged(isTouching: Boolean)

    fun onProgressChanged(progress: Int)
}
