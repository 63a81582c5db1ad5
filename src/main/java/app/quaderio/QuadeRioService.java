package app.quaderio;

import androidx.fragment.app.FragmentManager;

import com.torrator.qingyan.home.HomeFragment;

/**
 * 通过智能体配置参数 显示 HomeFragment
 */
public interface QuadeRioService {

    /**
     * AbsQuadeRioService returns null when fragmentManager is null. Otherwise it returns
     * the reused or newly added fragment.
     */
    HomeFragment showAgent(FragmentManager fragmentManager, String fromTag, QuadeRioConfiguration configuration);
}
