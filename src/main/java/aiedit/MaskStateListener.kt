package aiedit

/** Told by aiimage.AIEditContainer whether the user's doodle mask now holds any stroke. */
interface MaskStateListener {
    fun onMaskChanged(hasMask: Boolean)
}
