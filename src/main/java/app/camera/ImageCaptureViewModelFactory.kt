/*
 * Builds a CameraViewModel from the stored application and capture repository, whatever view model
 * class the provider asks for.
 */
package app.camera

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.capture.ImageCaptureRepository

class ImageCaptureViewModelFactory(
    private val application: Application,
    private val imageCaptureRepository: ImageCaptureRepository
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // The requested modelClass is ignored, and the cast to T is unchecked.
        return CameraViewModel(application, imageCaptureRepository) as T
    }

}
