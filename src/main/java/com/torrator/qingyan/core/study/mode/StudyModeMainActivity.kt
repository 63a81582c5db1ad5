/*
 * Hosts the study mode screens in a navigation graph whose start destination is picked at launch
 * from a logout flag in the Intent and from whether a guardian is bound. The window is drawn edge
 * to edge with a transparent status bar. The status bar icon color follows light or dark mode, set
 * at creation and again on configuration changes. Touches are forwarded to the
 * MainNavigationFragment on top, and callers start the activity through Launcher, which carries
 * the logout flag.
 */
package com.torrator.qingyan.core.study.mode

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import app.util3.ActivityStateHelper
import app.util3.AppConfig
import studymode.ActivityStudyModeMainBinding

class StudyModeMainActivity : AppCompatActivity() {

    lateinit var binding: ActivityStudyModeMainBinding
    lateinit var navHostFragment: NavHostFragment
    lateinit var navController: NavController

    var isLogout = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-reads night mode so the status bar icons switch between dark and light without
        // recreating the activity.
        window.applySystemBarAppearance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupFullscreenShow()
        isLogout = intent.getBooleanExtra(PARAM_IS_LOGOUT, false)
        binding = ActivityStudyModeMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A plain cast, so a layout without a NavHostFragment under nav_host_fragment throws here.
        navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController
        navController.addOnDestinationChangedListener { _, destination, _ ->
            currentDestinationId = destination.id
        }
        val navInflater = navController.navInflater
        // The graph is inflated here so its start destination can be set before it is assigned;
        // assigning navController.graph at the end navigates to that start.
        val navGraph = navInflater.inflate(R.navigation.nav_graph)

        val hasGuardian = AppConfig.getInstance().isGuardianBound()
        // Logout outranks the guardian check. For example, isLogout true with a guardian bound
        // still starts at close_by_logout, and false with no guardian starts at the off guide.
        navGraph.setStartDestination(
            when {
                isLogout -> R.id.navigation_study_mode_close_by_logout
                hasGuardian -> R.id.navigation_study_mode_on_guide
                else -> R.id.navigation_study_mode_off_guide
            }
        )
        navController.graph = navGraph
    }

    /**
     * Stays -1 until the listener registered in onCreate reports the first destination.
     */
    var currentDestinationId = -1

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Nothing is forwarded when the primary navigation fragment is absent or is not a
        // MainNavigationFragment.
        findMainNavigationFragment()?.onUserInteraction()
    }

    fun setupFullscreenShow() {
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // Needed for statusBarColor below to take effect; the translucent flag is added and
            // then cleared, so it ends up unset.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            statusBarColor = Color.TRANSPARENT
            // Below API R this rewrites the light-status-bar bit set just above to match night
            // mode, so the final icon color follows the theme.
            applySystemBarAppearance()
        }
    }

    fun findMainNavigationFragment(): MainNavigationFragment? {
        return navHostFragment.childFragmentManager.primaryNavigationFragment as? MainNavigationFragment
    }

    fun Window.applySystemBarAppearance() {
        // Only UI_MODE_NIGHT_NO counts as light; an undefined night mode is treated like dark.
        val isLightMode =
            (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_NO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(this, false)
            WindowInsetsControllerCompat(this, decorView).isAppearanceLightStatusBars = isLightMode
        } else {
            var flags = decorView.systemUiVisibility
            flags = if (isLightMode) {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // Clears only the light-status-bar bit and keeps the other visibility flags from
                // setupFullscreenShow.
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            decorView.systemUiVisibility = flags
        }
    }

    companion object {
        const val PARAM_IS_LOGOUT = "param_is_logout"
    }

    object Launcher {
        fun start(activity: Activity) {
            if (ActivityStateHelper.isInvalid(activity)) return
            Intent().apply {
                // No logout extra is added, so onCreate reads false and picks one of the two guide
                // destinations.
                setClassName(activity, StudyModeMainActivity::class.java.name)
            }.also {
                activity.startActivity(it)
            }
        }

        fun startForResult(
            activity: Activity,
            isLogout: Boolean,
            activityResultLauncher: ActivityResultLauncher<Intent>
        ) {
            if (ActivityStateHelper.isInvalid(activity)) return
            Intent().apply {
                setClassName(activity, StudyModeMainActivity::class.java.name)
                putExtra(PARAM_IS_LOGOUT, isLogout)
            }.also {
                activityResultLauncher.launch(it)
            }
        }
    }

}
