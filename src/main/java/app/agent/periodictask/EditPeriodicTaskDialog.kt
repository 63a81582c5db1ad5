/*
 * Presents a full-screen bottom dialog for creating, viewing, editing and deleting a periodic
 * agent task, built from an AgentTaskConfig and an optional existing AgentSubScribeItem. onCreate
 * inflates the binding, then the init steps fill shared fields (modelType, selectedTagId,
 * executeDate, repeatRule, timeOption, emailEnabled) from the item or from config defaults, and
 * later steps read what earlier ones set, so their order matters. Taps in the tag lists, pickers
 * and email switch overwrite those fields, and validateAndSubmit checks them before createTask or
 * updateTask sends a network request. The mode field decides which buttons show and whether
 * confirm switches to editing or submits, and a successful request reports through
 * onRequestSuccess and dismisses.
 */
package app.agent.periodictask

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.dialog.CustomAlertDialog
import app.ui.widget.DatePickerDialog
import app.util.DateUtils
import app.util.ScreenUtils
import app.util3.AppConfig
import app.util3.ToastUtils
import app.util3.expandTouchArea
import app.util3.hide
import app.util3.setVisible
import app.util3.show
import app.util3.throttleClicks
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.agent.AgentSubScribeItem
import com.torrator.qingyan.bean.agent.AgentSubscribeRepeatRuleOption
import com.torrator.qingyan.bean.agent.AgentSubscribeTimeOption
import com.torrator.qingyan.bean.agent.AgentTaskConfig
import com.torrator.qingyan.bean.agent.AgentTaskRecommendOption
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.createAgentTask
import com.torrator.qingyan.network.deleteAgentTask
import com.torrator.qingyan.network.updateAgentTask
import decoration.SpacingItemDecoration
import java.util.Calendar
import app.logging.Logger
import picker.OptionPickerDialog
import span.HighlightedString
import tracker.AgentTracker
import validation.EmailValidator
import viewbinding.EditPeriodicTaskBinding

/**
 * A null subscribeItem opens the dialog for a new task, and a non-null one opens it read-only in
 * mode 1. onRequestSuccess receives true only after a create and false after an update or delete.
 * showRunMode controls whether the run-mode list is visible and whether a new task may default to
 * the thinking model.
 */
class EditPeriodicTaskDialog(
    context: Context,
    private val agentId: String,
    private val config: AgentTaskConfig,
    private val subscribeItem: AgentSubScribeItem?,
    private val onRequestSuccess: (isCreate: Boolean) -> Unit,
    private val showRunMode: Boolean
) : Dialog(context, R.style.BottomDialog) {

    companion object {
    }

    private lateinit var binding: EditPeriodicTaskBinding
    private var executeDate: Calendar? = null
    private var repeatRule: AgentSubscribeRepeatRuleOption? = null
    private var timeOption: AgentSubscribeTimeOption? = null
    private var selectedTagId: String? = null
    private var modelType: String? = null
    /**
     * Keeps the input text per top-level tag id, so switching away from a tag and back restores
     * it. The key is nullable because text is stored under selectedTagId before it changes, and it
     * may still be null then.
     */
    private val savedInputs = HashMap<String?, String>()
    // 0: create a new task, 1: view an existing task, 2: edit an existing task
    private var mode: Int = if (subscribeItem == null) 0 else 1
    /**
     * Mirrors the email switch. Change it only through setEmailEnabled, because that method also
     * updates the switch views.
     */
    private var emailEnabled = false

    /**
     * Tapping a suggestion tag fills the task input. An empty input becomes the tag title, and
     * otherwise the title is joined to the current text through the agent_task_input_template
     * string. The caret then moves to the end. The lambda reads binding only when a tag is tapped,
     * which is after onCreate has set it.
     */
    private val thirdTagAdapter = TagAdapter { item ->
        val text = binding.etInput.text.toString()
        if (text.isEmpty()) {
            binding.etInput.setText(item.title)
        } else {
            binding.etInput.setText(context.getString(R.string.agent_task_input_template, text, item.title))
        }
        binding.etInput.setSelection(binding.etInput.text?.length ?: 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = EditPeriodicTaskBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)

        // The steps run in this order because the init steps need the inflated binding and
        // setupViews reads mode through updateButtonVisibility. The tracker is told whether the
        // dialog opened for creation.
        setupWindow()
        setupViews()
        initViews()
        bindClickListeners()
        AgentTracker.trackPageShow(agentId, mode == 0)
    }

    private fun setupWindow() {
        window?.run {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.animate_dialog)
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            // The window fills the screen with no background drawable, and
            // setCanceledOnTouchOutside(false) keeps outside taps from closing it.
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
            setBackgroundDrawable(null)
            setCanceledOnTouchOutside(false)
        }
    }

    private fun setupViews() {
        val screenHeight = ScreenUtils.getScreenHeight(context)
        // This runs on every layout pass, so the bottom area is checked again whenever the visible
        // frame changes, such as when the soft keyboard opens or closes.
        binding.root.viewTreeObserver.addOnGlobalLayoutListener {
            adjustBottomAreaVisibility(screenHeight)
        }
        updateButtonVisibility()

        binding.etInput.expandTouchArea(12f)

        binding.etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Caps input at 1000 characters. A paste that leaves 1200 characters is cut to the
                // first 1000, and the caret goes to the end. The setText call triggers this
                // watcher again, but the length is then exactly 1000, so it stops.
                if (binding.etInput.text != null && binding.etInput.text!!.length > 1000) {
                    binding.etInput.setText(binding.etInput.text!!.subSequence(0, 1000).toString())
                    ToastUtils.showToastOnMain(context, "最多可以输入1000字")
                    binding.etInput.setSelection(1000)
                }
            }
        })

        updateEmailHint(false)

        if (showRunMode) {
            binding.tvRunMode.show()
            binding.modeList.show()
        } else {
            binding.tvRunMode.hide()
            binding.modeList.hide()
        }
    }

    /**
     * Order matters here. initTagList sets modelType and initSecondTagList sets selectedTagId.
     * initModeList and initInput both read selectedTagId to choose the suggestion tags, the
     * custom-tag prompt and the input hint.
     */
    private fun initViews() {
        initTagList()
        initSecondTagList()
        initModeList()
        initEmail()
        initDate()
        initRepeatAndTime()
        initInput()
    }

    private fun initDate() {
        if (subscribeItem != null) {
            binding.tvExecuteDate.text = subscribeItem.firstExecuteDay
            // The label shows the stored string as it is, but executeDate is set only if that
            // string parses as yyyy-MM-dd. If parsing fails, executeDate stays null and
            // validateAndSubmit refuses to submit.
            DateUtils.parseDate(subscribeItem.firstExecuteDay, "yyyy-MM-dd")?.let { date ->
                executeDate = Calendar.getInstance().apply { time = date }
            }
        } else {
            // A new task defaults to the same time tomorrow. Calendar.add rolls over month and
            // year ends, so the last day of a month becomes the first day of the next.
            executeDate = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_MONTH, 1)
            }
            binding.tvExecuteDate.text = DateUtils.formatDate(executeDate!!.time, "yyyy-MM-dd")
        }
    }

    private fun initEmail() {
        subscribeItem?.let {
            // An existing task counts as email-enabled only when it has a non-empty address, and a
            // new task starts with email disabled.
            emailEnabled = it.email.isNotEmpty()
            if (emailEnabled) {
                binding.etEmail.setText(it.email)
            }
        }
        setEmailEnabled(emailEnabled)
    }

    private fun initInput() {
        subscribeItem?.let {
            // Stored user text wins. The stored prompt is shown instead only for the custom tag,
            // which relies on selectedTagId being set earlier by initSecondTagList.
            if (it.userInput.isNotEmpty()) {
                binding.etInput.setText(it.userInput)
            } else if (config.isCustomTag(selectedTagId) && it.prompt.isNotEmpty()) {
                binding.etInput.setText(it.prompt)
            }
        }
        // The hint comes from the recommend entry whose id matches the selected tag. If no entry
        // matches, the input keeps its previous hint.
        config.recommendList.forEach { recommend ->
            if (recommend.id == selectedTagId) {
                binding.etInput.hint = recommend.backgroundText
            }
        }
    }

    private fun initRepeatAndTime() {
        if (subscribeItem == null) {
            repeatRule = config.defaultRepeatRule
            timeOption = config.defaultHour
        } else {
            // A lookup returns null when the stored id is not in config. The label is then left
            // untouched, and validation blocks submission until the user picks an option.
            repeatRule = config.findRepeatRuleItemById(subscribeItem.repeatRule)
            timeOption = config.findTimeItemById(subscribeItem.hour.toString())
        }
        repeatRule?.let {
            binding.tvRepeatRule.text = it.prompt
        }
        timeOption?.let {
            binding.tvTimeOption.text = it.prompt
        }
    }

    private fun initTagList() {
        val recyclerView = binding.modeList
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        // Spacing is converted from dp using the system display metrics, giving the 20dp and 8dp
        // values passed to SpacingItemDecoration.
        val spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, Resources.getSystem().displayMetrics).toInt()
        val verticalSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, Resources.getSystem().displayMetrics).toInt()
        recyclerView.addItemDecoration(SpacingItemDecoration(spacing, verticalSpacing))
        // This list holds the run-mode options, and selecting one only records its id in
        // modelType.
        OptionAdapter(buildModeOptions()) { index, item ->
            modelType = item.id
        }.also {
            recyclerView.adapter = it
        }
    }

    private fun initModeList() {
        val recyclerView = binding.secondTagList
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        val spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, Resources.getSystem().displayMetrics).toInt()
        val verticalSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, Resources.getSystem().displayMetrics).toInt()
        recyclerView.addItemDecoration(SpacingItemDecoration(spacing, verticalSpacing))
        // The adapter is filled from buildSecondTagItems, which returns an empty list for the
        // custom tag. The tag listener in initSecondTagList refills it on every tag switch.
        recyclerView.adapter = thirdTagAdapter
        thirdTagAdapter.setItems(buildSecondTagItems())
    }

    private fun buildModeOptions(): List<TagItem> {
        subscribeItem?.let {
            modelType = it.modelType
        }
        // A stored model type decides which options appear. deep_research gives three options with
        // 沉思 first, and any other value gives only 思考 and 简洁, each marked selected when its id
        // matches. Without a stored type, the selected mark follows the app's think-mode setting,
        // but modelType becomes zero only if showRunMode is also true and is glm4 otherwise.
        if (!modelType.isNullOrEmpty()) {
            val agent = TagItem("deep_research", "沉思", modelType == "deep_research")
            val think = TagItem("zero", "思考", modelType == "zero")
            val simple = TagItem("glm4", "简洁", modelType == "glm4")
            if (modelType == "deep_research") {
                return listOf(agent, think, simple)
            } else {
                return listOf(think, simple)
            }
        } else {
            val isThinkingEnabled = AppConfig.getInstance().isThinkMode()
            val think = TagItem("zero", "思考", isThinkingEnabled)
            val simple = TagItem("glm4", "简洁", !isThinkingEnabled)
            if (showRunMode && isThinkingEnabled) {
                modelType = "zero"
            } else {
                modelType = "glm4"
            }
            return listOf(think, simple)
        }
    }

    private fun initSecondTagList() {
        val recyclerView = binding.tagList
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        val spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, Resources.getSystem().displayMetrics).toInt()
        val verticalSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, Resources.getSystem().displayMetrics).toInt()
        recyclerView.addItemDecoration(SpacingItemDecoration(spacing, verticalSpacing))
        // On a tag tap, the current text is saved under the old tag and the new tag is selected.
        // The suggestion tags are then rebuilt and hidden for the custom tag, and the input is
        // cleared to show the new hint. Any text saved earlier for the new tag is restored with
        // the caret at its end, so tapping A, then B, then A brings back A's text.
        OptionAdapter(buildRecommendItems(config.recommendList)) { index, item ->
            recyclerView.scrollToPosition(index)
            savedInputs[selectedTagId] = binding.etInput.text.toString()
            selectedTagId = item.id
            if (config.isCustomTag(selectedTagId)) {
                binding.secondTagList.hide()
            } else {
                binding.secondTagList.show()
            }
            thirdTagAdapter.setItems(buildSecondTagItems())
            binding.etInput.setText("")
            binding.etInput.hint = config.getHintById(item.id)
            if (savedInputs.containsKey(item.id)) {
                val input = savedInputs[item.id]
                binding.etInput.setText(input)
                binding.etInput.setSelection(input?.length ?: 0)
            }
        }.also {
            recyclerView.adapter = it
        }
        // Scrolls so the preselected tag is visible on open. indexOfFirst returns -1 when
        // selectedTagId is null or not in the list, and then no scroll happens.
        val scrollTo = config.recommendList.indexOfFirst { it.id == selectedTagId }
        if (scrollTo != -1) {
            binding.tagList.scrollToPosition(scrollTo)
        }
    }

    private fun bindClickListeners() {
        // The mask's listener does nothing, but having one makes taps on the mask get consumed.
        // The mask is visible only in mode 1.
        binding.viewMask.setOnClickListener(::onNoOpClick)
        binding.ivClose.setOnClickListener(::onCloseClick)
        binding.btnCancel.setOnClickListener(::onCancelClick)
        binding.layoutDate.setOnClickListener(::onDateClick)
        binding.layoutTime.setOnClickListener(::onTimeClick)
        binding.layoutRepeat.setOnClickListener(::onRepeatClick)
        // In view mode, the confirm button switches to edit mode instead of submitting.
        // setEmailEnabled runs again because the visibility of the email blocker depends on mode.
        // In any other mode, the button validates and submits.
        binding.tvConfirm.throttleClicks {
            if (mode == 1) {
                mode = 2
                updateButtonVisibility()
                setEmailEnabled(emailEnabled)
                AgentTracker.trackEdit(agentId)
            } else {
                validateAndSubmit()
                AgentTracker.trackSubmit(agentId)
            }
        }
        binding.tvDelete.throttleClicks {
            showDeleteConfirmDialog()
        }
        binding.tvSave.throttleClicks {
            validateAndSubmit()
            AgentTracker.trackSave(agentId)
        }
        binding.ivSendEmailSwitch.throttleClicks {
            setEmailEnabled(!emailEnabled)
        }
        // The blocker is shown only while email is off outside view mode, so tapping it shows a
        // toast until the switch is turned on.
        binding.viewEmailDisable.throttleClicks {
            ToastUtils.showToastAsync("请先开启功能")
        }
    }

    /**
     * Checks run in order and stop at the first failure, and each missing value shows the same
     * incomplete-form toast. A non-empty but invalid email instead scrolls the view and turns the
     * hint into a red error. Passing every check guarantees that timeOption and repeatRule are
     * non-null, which createTask and updateTask rely on.
     */
    private fun validateAndSubmit() {
        if (executeDate == null) {
            ToastUtils.showToast(context, R.string.edit_periodic_task_not_complete_tips)
            return
        }
        if (timeOption == null) {
            ToastUtils.showToast(context, R.string.edit_periodic_task_not_complete_tips)
            return
        }
        if (repeatRule == null) {
            ToastUtils.showToast(context, R.string.edit_periodic_task_not_complete_tips)
            return
        }
        if (selectedTagId == null) {
            ToastUtils.showToast(context, R.string.edit_periodic_task_not_complete_tips)
            return
        }
        if (binding.etInput.text.toString().trim().isEmpty()) {
            ToastUtils.showToast(context, R.string.edit_periodic_task_not_complete_tips)
            return
        }
        val email = binding.etEmail.text.toString().trim()
        if (emailEnabled && email.isEmpty()) {
            ToastUtils.showToast(context, R.string.edit_periodic_task_not_complete_tips)
            return
        }
        if (emailEnabled && !EmailValidator.isValid(email)) {
            binding.scrollView.fullScroll(130)
            updateEmailHint(true)
            return
        }
        // Mode 0 creates a task, and any other mode updates one. Mode 1 never reaches this point
        // because its confirm button switches mode first and its save button is hidden.
        if (mode == 0) {
            createTask()
        } else {
            updateTask()
        }
    }

    private fun onTimeClick(view: View) {
        showOptionPicker(true)
    }

    private fun onRepeatClick(view: View) {
        showOptionPicker(false)
    }

    private fun onNoOpClick(view: View) {
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    private fun onDateClick(view: View) {
        showDatePicker()
    }

    private fun onDeleteConfirmed(view: View) {
        deleteTask()
        AgentTracker.trackDelete(agentId)
    }

    /**
     * Mode 1 shows only the edit button and the mask. Mode 0 shows the confirm button with the OK
     * text. Mode 2 hides the confirm button and shows save and delete.
     */
    private fun updateButtonVisibility() {
        if (mode == 1) {
            binding.tvConfirm.text = context.getString(R.string.edit_periodic_task)
            binding.tvConfirm.setVisibility(View.VISIBLE)
            binding.tvSave.setVisibility(View.GONE)
            binding.tvDelete.setVisibility(View.GONE)
            binding.viewMask.setVisibility(View.VISIBLE)
        } else {
            binding.viewMask.setVisibility(View.GONE)
            if (mode == 0) {
                binding.tvConfirm.text = context.getString(R.string.edit_periodic_task)
                binding.tvConfirm.text = context.getString(R.string.logout_dialog_ok_text)
                binding.tvConfirm.setVisibility(View.VISIBLE)
                binding.tvSave.setVisibility(View.GONE)
                binding.tvDelete.setVisibility(View.GONE)
            } else {
                binding.tvConfirm.text = context.getString(R.string.edit_periodic_task)
                binding.tvConfirm.setVisibility(View.GONE)
                binding.tvSave.setVisibility(View.VISIBLE)
                binding.tvDelete.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Opens a picker over config's time or repeat-rule options with the current choice
     * preselected. A null result leaves both the field and its label unchanged.
     */
    private fun showOptionPicker(isTimePicker: Boolean) {
        if (isTimePicker) {
            val title = context.getString(R.string.select_time_period)
            val options = config.timeOptions
            val currentSelection = timeOption
            OptionPickerDialog(
                context, title, options, currentSelection
            ) { selected ->
                if (selected != null) {
                    timeOption = selected
                    binding.tvTimeOption.text = selected.prompt
                }
            }.show()
        } else {
            val title = context.getString(R.string.repeat_frequency)
            val options = config.repeatRuleOptions
            val currentSelection = repeatRule
            OptionPickerDialog(
                context, title, options, currentSelection
            ) { selected ->
                if (selected != null) {
                    repeatRule = selected
                    binding.tvRepeatRule.text = selected.prompt
                }
            }.show()
        }
    }

    /**
     * Only the positive button deletes, since the negative button is given a null action.
     */
    private fun showDeleteConfirmDialog() {
        CustomAlertDialog(context)
            .build()
            .setTitle(R.string.confirm_delete_periodic_task)
            .setNegativeButton(
                R.string.logout_dialog_no_text,
                R.color.engine_text,
                null
            )
            .setPositiveButton(R.string.delete, R.color.cancel_red) {
                onDeleteConfirmed(it)
            }.show()
    }

    private fun showDatePicker() {
        // The current executeDate seeds the picker. The chosen date replaces both the field and
        // the label, and the label text is what gets sent on submit.
        DatePickerDialog(context, { selectedDate ->
            executeDate = selectedDate
            binding.tvExecuteDate.text = DateUtils.formatDate(selectedDate.time, "yyyy-MM-dd")
        }, executeDate).show()
    }

    /**
     * The error state shows red error text. The normal state shows the tips string in gray with
     * the characters at indexes 9 and 10 highlighted, which requires that string to have at least
     * 11 characters.
     */
    private fun updateEmailHint(isError: Boolean) {
        if (isError) {
            binding.tvEmailHint.setTextColor(context.getColor(R.color.cancel_red))
            binding.tvEmailHint.text = context.getString(R.string.email_input_error_tips)
        } else {
            binding.tvEmailHint.setTextColor(context.getColor(R.color.gray))
            val hintString = HighlightedString(context.getString(R.string.enable_email_tips))
            val highlightColor = context.getColor(R.color.text_Yellow)
            hintString.setSpan(ForegroundColorSpan(highlightColor), 9, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            binding.tvEmailHint.text = hintString
        }
    }

    /**
     * When email is off, the blocker is shown in modes 0 and 2 but hidden in view mode.
     */
    private fun setEmailEnabled(enabled: Boolean) {
        emailEnabled = enabled
        if (emailEnabled) {
            binding.ivSendEmailSwitch.setImageResource(R.drawable.icon_turn_on)
            binding.tvEmailStatus.text = context.getString(R.string.opened)
            binding.tvEmailStar.show()
            binding.viewEmailDisable.hide()
        } else {
            binding.ivSendEmailSwitch.setImageResource(R.drawable.icon_turn_off)
            binding.tvEmailStatus.text = context.getString(R.string.ready_to_open)
            binding.tvEmailStar.hide()
            binding.viewEmailDisable.setVisible(mode != 1)
        }
    }

    /**
     * Also sets selectedTagId. It uses an existing task's subscribeType if there is one.
     * Otherwise, for a non-empty list, a new task gets the first tag and an existing task with no
     * type gets config.customTagId, so a new task with tags [a, b] selects a. An empty list
     * returns nothing and may leave selectedTagId null, which blocks submission.
     */
    private fun buildRecommendItems(list: List<AgentTaskRecommendOption>): List<TagItem> {
        subscribeItem?.let {
            selectedTagId = it.subscribeType
        }
        if (list.isEmpty()) {
            return emptyList()
        } else {
            if (selectedTagId.isNullOrEmpty()) {
                selectedTagId = if (subscribeItem == null) {
                    list.first().id
                } else {
                    config.customTagId
                }
            }
            return list.map {
                TagItem(it.id, it.title, it.id == selectedTagId)
            }
        }
    }

    /**
     * Suggestions are plain titles for the selected tag, and the custom tag never has any.
     */
    private fun buildSecondTagItems(): List<TagItem> {
        return if (config.isCustomTag(selectedTagId)) {
            emptyList()
        } else {
            config.getSecondTagListById(selectedTagId).map {
                TagItem(title = it)
            }
        }
    }

    /**
     * Hides the bottom area when the bottom of the visible frame is below 85% of the screen
     * height. With a 2000px screen, a bottom of 1600 is under 1700 and hides the area, while 1800
     * shows it. If the window or decor view is absent, nothing changes.
     */
    private fun adjustBottomAreaVisibility(screenHeight: Int) {
        val dialogHeight = window?.decorView?.let {
            val rect = Rect()
            it.getWindowVisibleDisplayFrame(rect)
            rect.bottom
        }
        dialogHeight?.let {
            if (dialogHeight.toDouble() < screenHeight * 0.85) {
                binding.bottomArea.hide()
            } else {
                binding.bottomArea.show()
            }
        }
    }

    /**
     * The date comes from the label text rather than executeDate, so it is already in yyyy-MM-dd
     * form. The time id is parsed with toInt, which throws on a non-numeric id. The prompt slot is
     * sent empty, and the email is sent only when the switch is on.
     */
    private fun createTask() {
        createAgentTask(
            agentId,
            binding.tvExecuteDate.text.toString(),
            timeOption!!.id.toInt(),
            repeatRule!!.id,
            "",
            selectedTagId ?: "",
            binding.etInput.text.toString().trim(),
            if (emailEnabled) binding.etEmail.text.toString().trim() else ""
            , modelType
        ).enqueue(object : AMRetrofitCallback<Any?>() {
            override fun success(data: Any?) {
                ToastUtils.showToast(context, R.string.create_success)
                onRequestSuccess(true)
                dismiss()
            }

            override fun failed(code: Int, msg: String?) {
                // The server message is shown only for codes 10021, 10011 and 10020. Every failure
                // is logged, and the dialog stays open so the user can try again.
                if (code == 10021 || code == 10011 || code == 10020) {
                    if (!msg.isNullOrEmpty()) {
                        ToastUtils.showToastOnMain(context, msg)
                    }
                }
                Logger.error("create agent task failed msg: $msg, code: $code")
            }

        })
    }

    private fun updateTask() {
        // The guard also lets subscribeItem be used without further null checks. The stored prompt
        // is sent back unchanged, while the user text comes from the input.
        subscribeItem ?: return
        updateAgentTask(
            subscribeItem.subscribeId,
            binding.tvExecuteDate.text.toString(),
            timeOption!!.id.toInt(),
            repeatRule!!.id,
            subscribeItem.prompt,
            selectedTagId ?: "",
            binding.etInput.text.toString().trim(),
            if (emailEnabled) binding.etEmail.text.toString().trim() else ""
            , modelType
        ).enqueue(object : AMRetrofitCallback<Any?>() {
            override fun success(data: Any?) {
                ToastUtils.showToast(context, R.string.modify_success)
                onRequestSuccess(false)
                dismiss()
            }

            override fun failed(code: Int, msg: String?) {
                if (code == 10021 || code == 10011 || code == 10020) {
                    if (!msg.isNullOrEmpty()) {
                        ToastUtils.showToastOnMain(context, msg)
                    }
                }
                Logger.error("update agent task failed msg: $msg, code: $code")
            }
        })
    }

    private fun deleteTask() {
        // Success reports false, as an update does, and closes the dialog. Failure is only logged,
        // which leaves the dialog open.
        subscribeItem ?: return
        deleteAgentTask(subscribeItem.subscribeId)
            .enqueue(object : AMRetrofitCallback<Any?>() {
                override fun success(data: Any?) {
                    ToastUtils.showToast(context, R.string.delete_success)
                    onRequestSuccess(false)
                    dismiss()
                }

                override fun failed(code: Int, msg: String?) {
                    Logger.error("delete agent task failed msg: $msg, code: $code")
                }
            })
    }
}
