package adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.torrator.qingyan.home.DataHelpDetailFragment

/**
 * Pages of DataHelperDetailActivity: one DataHelpDetailFragment per url, in the given order (page 0
 * the digest, page 1 the original text).
 */
class DataHelperPagerAdapter(fm: FragmentManager, private val urls: List<String>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = urls.size

    override fun getItem(position: Int): Fragment = DataHelpDetailFragment.newInstance(urls[position], position)
}
