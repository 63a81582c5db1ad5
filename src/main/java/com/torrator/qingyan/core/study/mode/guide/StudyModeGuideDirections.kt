/*
 * Builds the navigation actions that leave the guide screen while study mode is off. Bind-phone
 * and unbind-phone carry arguments in a Bundle. Setup-password and change-password are bare action
 * IDs with no arguments. Callers can only reach these through the companion functions, because the
 * classes are private.
 */
package com.torrator.qingyan.core.study.mode.guide

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.torrator.qingyan.core.study.mode.R

abstract class StudyModeGuideDirections private constructor() {
  private data class ToBindPhone(
    val exists: Boolean
  ) : NavDirections {
    override val actionId: Int = R.id.to_bind_phone

		@Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putBoolean("exists", this.exists)
        return result
      }
  }

  private data class ToUnbindPhone(
    val parentPhone: String
  ) : NavDirections {
    override val actionId: Int = R.id.to_unbind_phone

		@Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle
      get() {
        val result = Bundle()
        // The key is the snake_case string parent_phone, not the camelCase property name, so the
        // destination has to read exactly this string.
        result.putString("parent_phone", this.parentPhone)
        return result
      }
  }

	companion object {
		fun toBindPhone(exists: Boolean): NavDirections = ToBindPhone(exists)

		fun toSetupPassword(): NavDirections = ActionOnlyNavDirections(R.id.to_setup_pwd)

		fun toChangePassword(): NavDirections = ActionOnlyNavDirections(R.id.to_change_pwd)

		fun toUnbindPhone(parentPhone: String): NavDirections = ToUnbindPhone(parentPhone)
	}
}
