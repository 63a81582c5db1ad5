/*
 * Sealed states of an image-handling run: start, success carrying a URL list, or failure.
 */
package app.chat.state

sealed class HandleImageState {
  data object HandleImageStart : HandleImageState()
  data class HandleImageSuccess(
    val imageUrlList: List<String>
  ) : HandleImageState()

  data object HandleImageFailed : HandleImageState()
}
