/*
 * Wraps one password in a NavDirections for the to_confirm_pwd action; create returns the data
 * class, whose arguments getter builds a new Bundle holding the value under the "pwd" key on every
 * read.
 */
package com.torrator.qingyan.core.study.mode.password

import android.os.Bundle
import androidx.navigation.NavDirections
import com.torrator.qingyan.core.study.mode.R

abstract class PasswordConfirmDestinations {

    data class ToConfirmPwd(val pwd: String) : NavDirections {
        
        override val actionId: Int = R.id.to_confirm_pwd

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("pwd", this.pwd)
                return result
            }
    }

    companion object {
        
        fun create(pwd: String) : NavDirections {
            return ToConfirmPwd(pwd)
        }
    }
}
