/*
 * Holds state shared between a screen and its input dialog: the dialog posts text with an optional
 * image URL through updateInput, and observers of inputContent receive both as one pair.
 */
package com.torrator.qingyan.community

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlin.Pair

class AgentCommunityShareViewModel : ViewModel() {

    private val _inputContent = MutableLiveData<Pair<String, String?>>()
    val inputContent: LiveData<Pair<String, String?>>
        get() = _inputContent

    fun updateInput(content: String, uploadUrl: String?) {
        // setValue must run on the main thread and notifies active observers at once.
        _inputContent.setValue(Pair(content, uploadUrl))
    }

    var id : String? = null

    var agentId : String? = null

    var mentionName: String? = null

    var type : String = "COMMENT"

    var hint : String? = null

}
