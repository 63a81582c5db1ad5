/*
 * Creates a RectCropViewModel for the given application, ignoring the requested class and casting
 * the instance to T unchecked.
 */
package app.camera

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class RectCropViewModelFactory(private val application: Application) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return RectCropViewModel(application) as T
    }

}
