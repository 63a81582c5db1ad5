/*
 * Builds a dialog in which the user picks one agent and confirms with a create button. show
 * inflates the layout, attaches a CreateTopicAgentAdapter whose click callback refreshes the
 * buttons, optionally preselects defaultAgentId, and sizes the list. Create is enabled only while
 * the adapter has a selection. Pressing it dismisses the dialog first and then hands the selected
 * item to OnCreateListener. Button text colours follow the activity's night-mode flag.
 */
package com.torrator.qingyan.history.widget

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.history.ClawAgentData
import app.dialog.ImagePickDialog
import app.util.ScreenUtils

class CreateTopicDialog(
    private val activity: Activity,
    private val items: List<ClawAgentData.ClawData>,
    private val onCreate: OnCreateListener,
    private val defaultAgentId: String? = null
) {
    interface OnCreateListener {
        fun onCreate(item: ClawAgentData.ClawData)
    }

    private var dialog: Dialog? = null
    private var adapter: CreateTopicAgentAdapter? = null

    fun show() {
        // With no agents, nothing is built or shown.
        if (items.isEmpty()) return

        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_create_topic, null)
        val rvAgents = view.findViewById<RecyclerView>(R.id.rv_agents)
        val tvCancel = view.findViewById<TextView>(R.id.btn_cancel)
        val tvCreate = view.findViewById<TextView>(R.id.btn_create)
        val ivClose = view.findViewById<View>(R.id.iv_close)

        adapter = CreateTopicAgentAdapter(items) {
            updateCreateState(tvCancel, tvCreate)
        }

        if (defaultAgentId != null) {
            // The default may match either agent_id or id, but the selection is stored by id
            // because the adapter compares ids.
            val defaultItem = items.find { it.agent_id == defaultAgentId || it.id == defaultAgentId }
            if (defaultItem != null) {
                // setSelected does not fire the click callback, so the explicit refresh after the
                // adapter is attached is what enables Create for a preselected agent.
                adapter?.setSelected(defaultItem.id)
            }
        }

        rvAgents.layoutManager = LinearLayoutManager(activity)
        val listParams = rvAgents.layoutParams
        // The list height is 60dp per item, capped at 320dp. For example, 3 items give 180dp,
        // while 8 items would need 480dp, so the list is held at 320dp and scrolls.
        listParams.height = calculateListHeight()
        rvAgents.layoutParams = listParams
        rvAgents.adapter = adapter
        updateCreateState(tvCancel, tvCreate)

        val d = ImagePickDialog(view)
        dialog = d
        d.setOnShowListener {
            // The flags are applied from the show listener because the dialog's window and decor
            // view are ready by then; they hide the navigation bar in sticky immersive mode.
            d.window?.decorView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }

        tvCancel.setOnClickListener { dismiss() }
        ivClose.setOnClickListener { dismiss() }
        tvCreate.setOnClickListener {
            val selected = adapter?.getSelectedItem()
            // Without a selection the tap does nothing, which matches the disabled state.
            if (selected != null) {
                // The dialog closes before the listener runs, so anything the listener opens is
                // not stacked under this dialog.
                dismiss()
                onCreate.onCreate(selected)
            }
        }

        d.setCancelable(true)
        d.setCanceledOnTouchOutside(true)
        d.show()
    }

    fun dismiss() {
        // The reference is cleared, so repeated dismiss calls are no-ops and the next show builds
        // a new dialog.
        dialog?.dismiss()
        dialog = null
    }

    private fun calculateListHeight(): Int {
        val itemHeight = ScreenUtils.dp2px(activity, 60f)
        val maxHeight = ScreenUtils.dp2px(activity, 320f)
        val totalHeight = items.size * itemHeight
        return totalHeight.coerceAtMost(maxHeight)
    }

    /**
     * Only the night bits of uiMode are compared, so other mode bits do not affect the result.
     */
    private fun isNightMode(): Boolean =
        (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    private fun updateCreateState(view: View) {
        val selected = adapter?.getSelectedItem() != null
        view.isEnabled = selected
        if (view is TextView) {
            applyActionButtonStyle(view, selected)
        }
    }

    private fun updateCreateState(tvCancel: TextView, tvCreate: TextView) {
        val selected = adapter?.getSelectedItem() != null
        tvCreate.isEnabled = selected
        applyActionButtonStyle(tvCancel, tvCreate, selected)
    }

    /**
     * If createEnabled is omitted, it is recomputed from the adapter. Cancel is white at night and
     * text_b1 by day. Alpha is reset to 1 so that the colour alone shows the disabled state.
     */
    private fun applyActionButtonStyle(
        tvCancel: TextView,
        tvCreate: TextView,
        createEnabled: Boolean = adapter?.getSelectedItem() != null
    ) {
        if (isNightMode()) {
            tvCancel.setTextColor(Color.WHITE)
            tvCreate.setTextColor(if (createEnabled) NIGHT_BUTTON_TEXT_ENABLED else NIGHT_BUTTON_TEXT_DISABLED)
            tvCreate.alpha = 1f
        } else {
            tvCancel.setTextColor(ContextCompat.getColor(activity, R.color.text_b1))
            tvCreate.setTextColor(if (createEnabled) DAY_BUTTON_TEXT_ENABLED else DAY_BUTTON_TEXT_DISABLED)
            tvCreate.alpha = 1f
        }
    }

    private fun applyActionButtonStyle(view: TextView, enabled: Boolean) {
        if (isNightMode()) {
            view.setTextColor(if (enabled) NIGHT_BUTTON_TEXT_ENABLED else NIGHT_BUTTON_TEXT_DISABLED)
            view.alpha = 1f
        } else {
            view.setTextColor(if (enabled) DAY_BUTTON_TEXT_ENABLED else DAY_BUTTON_TEXT_DISABLED)
            view.alpha = 1f
        }
    }

    companion object {
        /**
         * Each disabled colour is its enabled colour with the alpha set to 0x80.
         */
        private val DAY_BUTTON_TEXT_ENABLED = Color.WHITE
        private val DAY_BUTTON_TEXT_DISABLED = Color.parseColor("#80FFFFFF")
        private val NIGHT_BUTTON_TEXT_ENABLED = Color.parseColor("#1A2029")
        private val NIGHT_BUTTON_TEXT_DISABLED = Color.parseColor("#801A2029")
    }
}
