package aiedit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * State of the AI erase page (aiimage.AIEditActivity): whether the picture came from AI drawing,
 * and the "start erasing" requests the page observes.
 */
class AIEditViewModel : ViewModel() {
    private val clear = MutableLiveData<Unit>()

    var fromAIImage: Boolean = false
        private set

    fun clearEvent(): LiveData<Unit> = clear

    fun updateFromAIImage(fromAIImage: Boolean) {
        this.fromAIImage = fromAIImage
    }
}
