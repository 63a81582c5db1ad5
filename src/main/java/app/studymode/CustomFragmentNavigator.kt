package app.studymode

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.fragment.FragmentNavigator
import com.torrator.qingyan.core.study.mode.R

/**
 * The "fragment" navigator of the study-mode graph (CustomNavHostFragment puts it in place of the
 * default one): every step from one screen to the next slides in from the right and back out to
 * the right when popped, unless the action names its own animations. The first screen shows
 * without animation.
 */
@Navigator.Name("fragment")
class CustomFragmentNavigator(
    context: Context,
    fragmentManager: FragmentManager,
    containerId: Int
) : FragmentNavigator(context, fragmentManager, containerId) {

    override fun navigate(entries: List<NavBackStackEntry>, navOptions: NavOptions?, navigatorExtras: Navigator.Extras?) {
        val hasAnim = navOptions != null && (navOptions.enterAnim != -1 || navOptions.exitAnim != -1 ||
            navOptions.popEnterAnim != -1 || navOptions.popExitAnim != -1)
        if (hasAnim || state.backStack.value.isEmpty()) {
            super.navigate(entries, navOptions, navigatorExtras)
            return
        }
        val builder = NavOptions.Builder()
            .setEnterAnim(R.anim.slide_in_right)
            .setExitAnim(R.anim.slide_out_left)
            .setPopEnterAnim(R.anim.slide_in_left)
            .setPopExitAnim(R.anim.slide_out_right)
        if (navOptions != null) {
            builder.setLaunchSingleTop(navOptions.shouldLaunchSingleTop())
                .setRestoreState(navOptions.shouldRestoreState())
                .setPopUpTo(navOptions.popUpToId, navOptions.isPopUpToInclusive(), navOptions.shouldPopUpToSaveState())
        }
        super.navigate(entries, builder.build(), navigatorExtras)
    }
}
