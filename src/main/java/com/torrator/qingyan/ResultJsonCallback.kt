/*
 * Finishes the activity with RESULT_OK and passes the given JSON string unchanged under
 * key_output_data, the same key the upload success path uses.
 */
package com.torrator.qingyan

import android.app.Activity
import android.content.Intent

class ResultJsonCallback(private val activity: CustomCameraActivity) : Function1<String, Unit> {
    override fun invoke(json: String) {

        val intent: Intent = Intent()
        intent.putExtra("key_output_data", json)
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }
}
