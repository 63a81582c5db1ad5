/*
 * Builds the navigation action from the bind-phone screen to the bind-code screen. It packs the
 * phone, phone code and the two flags into a Bundle under these exact keys, and the destination
 * must read them by the same names.
 */
package com.torrator.qingyan.core.study.mode.bindphone

import android.os.Bundle
import androidx.navigation.NavDirections
import com.torrator.qingyan.core.study.mode.R

abstract class BindPhoneDirections private constructor() {
  private data class ToBindCode(
    val phone: String,
    val phoneCode: String,
    val sendSuccess: Boolean,
    val exists: Boolean
  ) : NavDirections {
    override val actionId: Int = R.id.to_bind_code

		@Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("phone", this.phone)
        result.putString("phoneCode", this.phoneCode)
        result.putBoolean("sendSuccess", this.sendSuccess)
        result.putBoolean("exists", this.exists)
        return result
      }
  }

	companion object {
		/**
		 * This is the only way to create the action, because the data class is private and the
		 * outer constructor is private too.
		 */
		fun toBindCode(
			phone: String,
			phoneCode: String,
			sendSuccess: Boolean,
			exists: Boolean
		): NavDirections = ToBindCode(phone, phoneCode, sendSuccess, exists)
	}
}
