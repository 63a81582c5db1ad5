package color

/** The app's fixed palette (the values of res/values/colors.xml). */
object AppColors {

    /** The brand blue: links and active text. */
    @JvmStatic
    fun primary(): Int = 0xFF3D64D8.toInt()
}
