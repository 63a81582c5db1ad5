/*
 * Wraps the current password in a NavDirections whose arguments Bundle stores it under
 * "originPwd", the key StudyModeUpdateNewPwdFragment reads in onCreate.
 */
package com.torrator.qingyan.core.study.mode.password

import android.os.Bundle
import com.torrator.qingyan.core.study.mode.R
import androidx.navigation.NavDirections

abstract class PwdNavActions {
    companion object {
        fun createToInputNewPwdAction(originPwd: String): NavDirections {
            return ToInputNewPwd(originPwd)
        }
    }

    data class ToInputNewPwd(val originPwd: String) : NavDirections {
        override val actionId: Int = R.id.to_input_new_pwd


        /**
         * A new Bundle is built on every read, so each caller gets its own copy.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("originPwd", this.originPwd)
                return result
            }
    }
}
