/*
 * Builds the navigation actions from the guide screen shown while study mode is on. Unbinding
 * passes the parent phone under the parent_phone key. Closing study mode and changing the password
 * are bare action IDs with no arguments.
 */
package com.torrator.qingyan.core.study.mode.guide

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.torrator.qingyan.core.study.mode.R

abstract class StudyModeOnGuideDirections private constructor() {
  private data class ToUnbindPhone(
    val parentPhone: String
  ) : NavDirections {
    override val actionId: Int = R.id.to_unbind_phone

		@Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("parent_phone", this.parentPhone)
        return result
      }
  }

	companion object {
		fun toUnbindPhone(parentPhone: String): NavDirections = ToUnbindPhone(parentPhone)

		fun toCloseStudyMode(): NavDirections = ActionOnlyNavDirections(R.id.to_close_study_mode)

		fun toChangePassword(): NavDirections = ActionOnlyNavDirections(R.id.to_change_pwd)
	}
}
