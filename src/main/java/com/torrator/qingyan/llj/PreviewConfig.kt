package com.torrator.qingyan.llj

import android.app.Activity
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide

/**
 * The LLJ digital human's call invitation (LLJChatGLMQuadeRioFragment.showInvitationDialog): the
 * agent's avatar and name; accepting runs onAccept (the fragment opens the call page), declining
 * closes it.
 */
class PreviewConfig(
    private val activity: Activity,
    private val avatar: String,
    private val name: String,
    private val onAccept: () -> Unit,
) {
    fun show() {
        val avatarView = ImageView(activity)
        if (avatar.isNotEmpty()) {
            Glide.with(activity).load(avatar).into(avatarView)
        }
        AlertDialog.Builder(activity)
            .setTitle(name)
            .setMessage("邀请你语音通话")
            .setView(avatarView)
            .setPositiveButton("接听") { _, _ -> onAccept() }
            .setNegativeButton("挂断", null)
            .show()
    }
}
