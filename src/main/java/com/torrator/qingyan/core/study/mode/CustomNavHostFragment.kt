/*
 * Adds a CustomFragmentNavigator to the NavController this host creates, after the default setup,
 * built from the host's context, child fragment manager and container id.
 */
package com.torrator.qingyan.core.study.mode

import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import app.studymode.CustomFragmentNavigator

class CustomNavHostFragment : NavHostFragment() {
    override fun onCreateNavController(navController: NavController) {
        super.onCreateNavController(navController)
        navController.navigatorProvider
            .addNavigator(
                CustomFragmentNavigator(
                    requireContext(),
                    childFragmentManager,
                    id
                )
            )
    }
}
