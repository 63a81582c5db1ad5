package picker

import android.app.AlertDialog
import android.content.Context
import com.torrator.qingyan.bean.agent.AgentSubscribeRepeatRuleOption
import com.torrator.qingyan.bean.agent.AgentSubscribeTimeOption

/**
 * A titled single-choice list of options (the hours or repeat rules of a periodic task): the current
 * one is checked; tapping one closes the list and hands it to onSelected.
 */
class OptionPickerDialog<T>(
    private val context: Context,
    private val title: String,
    private val options: List<T>,
    private val current: T?,
    private val onSelected: (T?) -> Unit
) {
    fun show() {
        val labels = options.map { labelOf(it) }.toTypedArray()
        AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(labels, options.indexOf(current)) { dialog, which ->
                dialog.dismiss()
                onSelected(options[which])
            }
            .show()
    }

    private fun labelOf(option: T): String = when (option) {
        is AgentSubscribeTimeOption -> option.prompt
        is AgentSubscribeRepeatRuleOption -> option.prompt
        else -> option.toString()
    }
}
