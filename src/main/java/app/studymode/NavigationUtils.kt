package app.studymode

import androidx.navigation.NavController
import androidx.navigation.NavDirections

/**
 * Navigation of the study-mode graph from a known screen. An action runs only while the screen
 * that asks for it is still the current destination, so a second tap (or a late network answer)
 * after the first navigation does nothing instead of failing on an action the new screen lacks.
 */
object NavigationUtils {

    fun navigate(navController: NavController, directions: NavDirections, currentDestinationId: Int): Boolean {
        if (navController.currentDestination?.id != currentDestinationId) {
            return false
        }
        navController.navigate(directions)
        return true
    }
}
