package cameramode

/**
 * Uploading the whole photo on the crop screen (HandleCaptureImageActivity, "recognise picture"
 * with a question required): in progress, failed, or done with the photo's URL as the question.
 */
sealed class ImageTypeChecker {
    data object Uploading : ImageTypeChecker()
    data object Failed : ImageTypeChecker()
    data class Success(val question: String) : ImageTypeChecker()
}
