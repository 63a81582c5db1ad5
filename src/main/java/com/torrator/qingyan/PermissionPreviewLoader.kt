/*
 * When all of the activity's requested permissions are granted, tints the thumbnail card and loads
 * the view model's output file URI into the thumbnail image with Glide. Without them, nothing
 * changes.
 */
package com.torrator.qingyan

import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.torrator.qingyan.camera.R
import databinding.ActivityCameraBinding
import kotlinx.coroutines.CoroutineScope
import pub.devrel.easypermissions.EasyPermissions

class PermissionPreviewLoader(private val activity: CustomCameraActivity) {

    suspend operator fun CoroutineScope.invoke() {
        // The spread passes every entry from getPermissions, and hasPermissions is true only if
        // all of them are granted.
        val hasCameraPermission = EasyPermissions.hasPermissions(activity, *activity.getPermissions())

        if (hasCameraPermission) {
            val binding: ActivityCameraBinding = activity.getBinding()
            binding.cardThumbnail.setCardBackgroundColor(activity.getColor(R.color.white_with_alpha_16))

            // Glide.with(activity) ties the image request to the activity's lifecycle.
            val requestManager: RequestManager = Glide.with(activity)
            val requestBuilder: RequestBuilder<Drawable> = requestManager.load(
                activity.getViewModel().getOutputFileUri()
            )
            val binding2: ActivityCameraBinding = activity.getBinding()
            requestBuilder.into(binding2.ivThumbnail)
        }
    }
}
