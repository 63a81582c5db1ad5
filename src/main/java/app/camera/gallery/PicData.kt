/*
 * Describes one picture by local uri or remote url, plus pageId.
 */
package app.camera.gallery

import android.net.Uri

data class PicData(val uri: Uri?, val url: String?, val pageId: String?)
