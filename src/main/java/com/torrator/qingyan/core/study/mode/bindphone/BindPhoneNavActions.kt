/*
 * Builds argument-free NavDirections for the to_setup_pwd action, used after a successful bind
 * when exists is false.
 */
package com.torrator.qingyan.core.study.mode.bindphone

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.torrator.qingyan.core.study.mode.R

object BindPhoneNavActions {

    fun toSetupPwd(): NavDirections = ActionOnlyNavDirections(R.id.to_setup_pwd)
}
