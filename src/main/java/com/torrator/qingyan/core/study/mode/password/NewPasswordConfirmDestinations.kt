/*
 * Builds the navigation action that carries the original and the new password to the new-password
 * confirm step; callers use create, and each read of arguments builds a fresh Bundle.
 */
package com.torrator.qingyan.core.study.mode.password

import android.os.Bundle
import androidx.navigation.NavDirections
import com.torrator.qingyan.core.study.mode.R

abstract class NewPasswordConfirmDestinations {

    data class ToConfirmNewPwd(val originPwd: String, val pwd: String) : NavDirections {
        
        override val actionId: Int = R.id.to_confirm_new_pwd

        override val arguments: Bundle
            get() {
                val result = Bundle()
                // The destination must read these exact keys, "originPwd" and "pwd"; a renamed key
                // arrives there as missing.
                result.putString("originPwd", this.originPwd)
                result.putString("pwd", this.pwd)
                return result
            }
    }

    companion object {
        
        fun create(originPwd: String, pwd: String) : NavDirections {
            return ToConfirmNewPwd(originPwd, pwd)
        }
    }
}
