/*
 * Builds camera mode pages for a ViewPager2. Mode 0 gives three pages in a fixed order (common,
 * question capture, work correction); any other mode gives one page picked by mode, and an unknown
 * mode falls back to the common page.
 */
package app.camera.gallery

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.torrator.qingyan.CameraCaptureQuestionModeFragment
import com.torrator.qingyan.CameraCommonModeFragment
import com.torrator.qingyan.CameraCorrectWorkModeFragment

class CameraModePagerAdapter(
    activity: FragmentActivity,
    private val mode: Int // 0 : 默认, 1 : 万能, 2 : 提问, 3 : 搜题, 4 : 批改作业
) : FragmentStateAdapter(activity) {

    override fun createFragment(position: Int): Fragment {
        // Example: mode 3 has one page, so position 0 returns the question capture fragment; mode
        // 7 has one page, and position 0 falls through both else branches to the common fragment.
        return when (mode) {
            1 -> {
                CameraCommonModeFragment.newInstance()
            }
            2, 3 -> {
                CameraCaptureQuestionModeFragment.newInstance()
            }
            4 -> {
                CameraCorrectWorkModeFragment.newInstance()
            }
            else -> {
                when (position) {
                    0 -> CameraCommonModeFragment.newInstance()
                    1 -> CameraCaptureQuestionModeFragment.newInstance()
                    2 -> CameraCorrectWorkModeFragment.newInstance()
                    else -> CameraCommonModeFragment.newInstance()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return when (mode) {
            0 -> 3
            else -> 1
        }
    }
}
