/*
 * Runs the screen for creating a new partner: it loads role templates and the default name,
 * description and icon, lets the user pick a role and rename it, then submits a create request and
 * opens the resulting chat. Data comes in through fetchTemplates and fetchBaseInfo (or fixed
 * defaults when logged out) and is held in the draft and selection fields, which updateHeader,
 * renderTemplateCards and updateSubmitState render. Submitting goes createPartner, then either
 * handleCreatePartnerSuccess and openCreatedPartner, or handleCreatePartnerFailure,
 * showFailedState and the purchase screen. Three mutually exclusive views (main scroll content
 * plus bottom bar, create-failed layout, network-error layout) are toggled by showMainContent,
 * showFailedState and showNetworkError. Colors are resolved per call from ThemeUtils.isDarkMode,
 * so notifyDataChange reruns every styling step after a configuration change.
 */
package com.torrator.qingyan.history

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.lifecycleScope

import app.util.ScreenUtils
import app.util3.AppConfig
import app.util3.Analytics
import app.util3.ThemeUtils
import app.util3.ToastUtils
import app.util3.WindowUtils
import app.util3.throttleClicks

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.torrator.qingyan.BaseActivity
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.history.PartnerCreateBaseInfoData
import com.torrator.qingyan.bean.history.PartnerCreateResultData
import com.torrator.qingyan.bean.history.PartnerTemplateData
import com.torrator.qingyan.login.LoginActivity
import com.torrator.qingyan.network.AMServerException
import com.torrator.qingyan.network.awaitWithAMCallback
import com.torrator.qingyan.network.createPartnerAgent
import com.torrator.qingyan.network.getPartnerCreateBaseInfo
import com.torrator.qingyan.network.getPartnerTemplateList
import com.torrator.qingyan.pay.ActivateMemberActivity

import kotlinx.coroutines.launch

import viewbinding.AddPartnerBinding

import app.logging.Logger

class AddPartnerActivity : BaseActivity() {

    private lateinit var binding: AddPartnerBinding
    /**
     * True while a create request is in flight; createPartner returns early while it is set, and
     * updateSubmitState disables the button and shows the progress spinner.
     */
    private var isCreating = false
    /**
     * Set only by the rename dialog, and true when the chosen name differs from baseTitle;
     * applyBaseInfo keeps a customized draftTitle instead of overwriting it with the server title.
     */
    private var titleCustomized = false
    /**
     * Holds only templates with a non-empty claw_type, in server order; chipViews is filled in the
     * same order, so index i in both lists refers to the same role.
     */
    private val templates = mutableListOf<PartnerTemplateData>()
    private val chipViews = mutableListOf<ChipViewHolder>()
    /**
     * The claw_type of the chosen template; empty means nothing is chosen, which keeps the submit
     * button disabled and makes createPartner show a toast instead of sending.
     */
    private var selectedClawType: String = ""
    /**
     * Title last received from base info, used as the fallback name and as the reference for
     * titleCustomized.
     */
    private var baseTitle: String = ""
    /**
     * Name shown in the header and sent with the create request (read back from tvPartnerName).
     */
    private var draftTitle: String = ""
    private var draftDescription: String = ""
    /**
     * Icon value from base info, shown in the header avatar and sent as the icon of the new
     * partner.
     */
    private var draftIcon: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AddPartnerBinding.inflate(layoutInflater)
        // The status bar flags set below let content draw under the status bar, so the root is
        // padded down by the status bar height to keep the top bar visible.
        binding.root.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0)
        setContentView(binding.root)
        // Styling and listeners must exist before fetchInitialData, because its results are
        // rendered straight into these bound views.
        setupStatusBar()
        initView()
        fetchInitialData()
    }

    override fun onResume() {
        super.onResume()
        AppConfig.getInstance().isLoggedIn()
    }

    /**
     * Colors, chip backgrounds and template icons all depend on dark mode, so the whole UI is
     * restyled and the chips are rebuilt here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        notifyDataChange()
    }

    private fun setupStatusBar() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Light status bar icons, sticky immersive mode, layout behind the status bar and hidden
        // navigation; WindowUtils then picks the status bar icon tone from the current dark mode.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.statusBarColor = Color.TRANSPARENT
        WindowUtils.setLightStatusBar(window, !ThemeUtils.isDarkMode(this))
    }

    /**
     * Sets colors, wires every click handler and sets the initial disabled submit state, since no
     * template is selected yet.
     */
    private fun initView() {
        binding.root.setBackgroundColor(color(R.color.bg_dialogpage))
        binding.topBar.setBackgroundColor(color(R.color.transparent))
        binding.bottomBar.setBackgroundColor(color(R.color.bg_dialogpage))
        binding.failedLayout.setBackgroundColor(color(R.color.bg_dialogpage))
        binding.tvTitle.setTextColor(color(R.color.text_b1))
        binding.tvPartnerName.setTextColor(color(R.color.text_b1))
        binding.tvIntro.setTextColor(color(R.color.text_b2))
        binding.tvCost.setTextColor(color(R.color.text_b2))
        binding.tvFailedText.setTextColor(color(R.color.text_b3))
        applyThemeStyles()

        // Each handler goes through throttleClicks, and any action needing an account first calls
        // ensureLoggedIn, which aborts the action and opens the login screen when logged out.
        binding.tvClose.throttleClicks {
            finish()
        }

        binding.tvEditName.throttleClicks {
            if (!ensureLoggedIn()) return@throttleClicks
            showRenameDialog()
        }

        binding.tvRefresh.throttleClicks {
            if (!ensureLoggedIn()) return@throttleClicks
            fetchBaseInfo(force = true)
        }

        binding.btnSubmit.throttleClicks {
            if (!ensureLoggedIn()) return@throttleClicks
            createPartner()
        }

        // Retry after a failed create returns to the main content first, so a login redirect
        // leaves the user on the normal screen rather than the failure view.
        binding.tvRetry.throttleClicks {
            showMainContent()
            if (ensureLoggedIn()) {
                createPartner()
            }
        }

        // Retry after a load error reloads both templates and base info from scratch.
        binding.tvNetworkRetry.throttleClicks {
            showMainContent()
            fetchInitialData()
        }

        updateSubmitState()
    }

    /**
     * Returns true when logged in; otherwise starts the login screen and returns false, so callers
     * must stop on false.
     */
    private fun ensureLoggedIn(): Boolean {
        if (AppConfig.getInstance().isLoggedIn()) {
            return true
        }
        LoginActivity.gotoLoginActivity(this)
        return false
    }

    /**
     * Loads templates first and then base info; if either throws (including a null template
     * response), the whole page is swapped for the network error view.
     */
    private fun fetchInitialData() {
        lifecycleScope.launch {
            showLoading(true)
            try {
                fetchTemplates()
                if (AppConfig.getInstance().isLoggedIn()) {
                    fetchBaseInfo(false)
                } else {
                    applyBaseInfo(
                        PartnerCreateBaseInfoData(
                            "Apollo",
                            "",
                            "Hello，我的朋友！很高兴见到你！选一个和你一起成长的角色吧！"
                        )
                    )
                }
            } catch (e: Exception) {
                Logger.e(TAG, "fetchInitialData failed", e)
                showNetworkError()
            } finally {
                showLoading(false)
            }
        }
    }

    /**
     * A null response throws at the non-null assertion and is handled by the caller's catch; the
     * list is replaced, not merged, so reloading does not duplicate chips.
     */
    private suspend fun fetchTemplates() {
        val data = getPartnerTemplateList().awaitWithAMCallback()
        templates.clear()
        templates += data!!.list.orEmpty().filter { !it.claw_type.isNullOrEmpty() }
        // The first template is auto-selected only when nothing is selected yet, so an earlier
        // choice is kept across reloads.
        if (templates.isNotEmpty() && selectedClawType.isEmpty()) {
            selectedClawType = templates.first().claw_type.orEmpty()
        }
        renderTemplateCards()
        updateSubmitState()
    }

    /**
     * Rebuilds every chip from templates and then reapplies the selection highlight and detail
     * card, because chipViews is cleared and refilled here.
     */
    private fun renderTemplateCards() {
        binding.roleChipGrid.removeAllViews()
        chipViews.clear()
        // Chips go into a two-column grid: index 3 gives column 3 % 2 = 1 and row 3 / 2 = 1. The
        // left column gets a 4dp end margin and the right a 4dp start margin, leaving an 8dp gap,
        // and every chip has a 12dp top margin. Width 0 with column weight 1 splits the row
        // evenly.
        templates.forEachIndexed { index, data ->
            val chip = createRoleChip(data)
            val params = GridLayout.LayoutParams().apply {
                width = 0
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(index % 2, 1f)
                rowSpec = GridLayout.spec(index / 2)
                setMargins(
                    if (index % 2 == 0) 0 else TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, Resources.getSystem().displayMetrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, Resources.getSystem().displayMetrics).toInt(),
                    if (index % 2 == 0) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, Resources.getSystem().displayMetrics).toInt() else 0,
                    0
                )
            }
            binding.roleChipGrid.addView(chip, params)
        }
        refreshChipSelection()
        updateRoleDetailCard()
    }

    /**
     * Builds one chip (18dp icon plus single-line ellipsized name) and registers it in chipViews;
     * dp sizes are converted with the system display metrics.
     */
    private fun createRoleChip(data: PartnerTemplateData): View {
        val chip = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, Resources.getSystem().displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, Resources.getSystem().displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, Resources.getSystem().displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, Resources.getSystem().displayMetrics).toInt()
            )
            isClickable = true
            isFocusable = true
        }
        val avatar = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            // resolveTemplateIcon picks the theme-appropriate icon; if both icons are blank the
            // default avatar resource is loaded instead, and the same resource covers loading and
            // errors.
            Glide.with(this)
                .load(resolveTemplateIcon(data).ifBlank { R.drawable.icon_title_avatar_default })
                .placeholder(R.drawable.icon_title_avatar_default)
                .error(R.drawable.icon_title_avatar_default)
                .dontAnimate()
                .into(this)
        }
        val avatarSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, Resources.getSystem().displayMetrics).toInt()
        chip.addView(avatar, LinearLayout.LayoutParams(avatarSize, avatarSize))

        val name = TextView(this).apply {
            text = data.name.orEmpty()
            setTextColor(color(R.color.text_b1))
            textSize = 14f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val nameParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, Resources.getSystem().displayMetrics).toInt()
        }
        chip.addView(name, nameParams)

        // Selecting a chip only updates local state: highlight, detail card and submit button are
        // refreshed, with no server call.
        chip.throttleClicks {
            selectedClawType = data.claw_type.orEmpty()
            refreshChipSelection()
            updateRoleDetailCard()
            updateSubmitState()
        }
        chipViews += ChipViewHolder(chip, name)
        return chip
    }

    /**
     * Matches chips to templates by position, so it relies on chipViews matching templates order;
     * every template with the selected claw_type is highlighted.
     */
    private fun refreshChipSelection() {
        templates.forEachIndexed { index, data ->
            val selected = data.claw_type == selectedClawType
            chipViews.getOrNull(index)?.let { applyChipStyle(it, selected) }
        }
    }

    /**
     * Selected and unselected chips differ only in fill and 1dp stroke colors, each chosen for
     * dark or light mode; corner radius is 16dp in both.
     */
    private fun applyChipStyle(holder: ChipViewHolder, selected: Boolean) {
        val isDark = ThemeUtils.isDarkMode(this)
        if (selected) {
            holder.root.background = roundRect(
                color = Color.parseColor(if (isDark) "#3F4246" else "#EBEDF1"),
                radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, Resources.getSystem().displayMetrics).toInt(),
                strokeColor = Color.parseColor(if (isDark) "#33E8EDF4" else "#D3D7DD"),
                strokeWidth = 1
            )
            holder.root.elevation = 0f
        } else {
            holder.root.background = roundRect(
                color = if (isDark) Color.parseColor("#141A2029") else Color.WHITE,
                radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, Resources.getSystem().displayMetrics).toInt(),
                strokeColor = if (isDark) Color.parseColor("#24E7E8E9") else Color.parseColor("#E7E8E9"),
                strokeWidth = 1
            )
            holder.root.elevation = 0f
        }
        holder.title.setTextColor(color(R.color.text_b1))
    }

    /**
     * Hides the card when no template matches the selection; otherwise fades it out over 200 ms,
     * swaps in the new text and image when the fade ends, and fades back in over 200 ms, so the
     * content change is not visible mid-fade.
     */
    private fun updateRoleDetailCard() {
        val selectedTemplate = templates.firstOrNull { it.claw_type == selectedClawType }
        if (selectedTemplate == null) {
            binding.roleDetailCard.visibility = View.GONE
            return
        }

        binding.roleDetailCard.visibility = View.VISIBLE
        binding.roleDetailCard.animate().alpha(0f).setDuration(200).withEndAction {
            binding.tvRoleTitle.text = selectedTemplate.name.orEmpty()
            // full_description is preferred when not null; description is the fallback, and an
            // empty string when both are null.
            binding.tvRoleDesc.text = selectedTemplate.full_description ?: selectedTemplate.description.orEmpty()

            if (selectedTemplate.introduction_page?.isNotBlank() == true) {
                binding.ivRoleImage.visibility = View.VISIBLE
                Glide.with(binding.ivRoleImage)
                    .load(selectedTemplate.introduction_page)
                    .into(binding.ivRoleImage)
            } else binding.ivRoleImage.visibility = View.GONE

            binding.roleDetailCard.animate().alpha(1f).setDuration(200).start()
        }.start()
    }

    /**
     * Failures are only logged, leaving the current header unchanged; the force argument is not
     * read in this method.
     */
    private fun fetchBaseInfo(force: Boolean) {
        lifecycleScope.launch {
            showLoading(true)
            try {
                val data = getPartnerCreateBaseInfo().awaitWithAMCallback()
                applyBaseInfo(data!!)
            } catch (e: Exception) {
                Logger.e(TAG, "fetchBaseInfo failed", e)
            } finally {
                showLoading(false)
            }
        }
    }

    /**
     * Description and icon always take the server values, but the title replaces draftTitle only
     * when the user has not customized it or it is empty. For example, after a rename to "Luna"
     * with base "Apollo", a refresh keeps "Luna".
     */
    private fun applyBaseInfo(data: PartnerCreateBaseInfoData) {
        baseTitle = data.title.orEmpty()
        draftDescription = data.description.orEmpty()
        draftIcon = data.icon.orEmpty()
        if (!titleCustomized || draftTitle.isEmpty()) {
            draftTitle = baseTitle
        }
        updateHeader()
    }

    /**
     * The name falls back from draftTitle to baseTitle to "Apollo", and the intro to a fixed
     * greeting, so the header never shows blank text; the avatar is cropped to a circle.
     */
    private fun updateHeader() {
        binding.tvPartnerName.text = draftTitle.ifBlank { baseTitle.ifBlank { "Apollo" } }
        binding.tvIntro.text = draftDescription.ifBlank { "Hello，我的朋友！很高兴见到你！选一个和你一起成长的角色吧！" }
        Glide.with(binding.ivAvatar)
            .load(draftIcon.ifBlank { Unit })
            .transform(CircleCrop())
            .into(binding.ivAvatar)
    }

    /**
     * Enabled only with a selection and no request in flight; disabled draws at 45% opacity. The
     * 999dp radius is far beyond the button height, giving fully rounded ends, and the fill is
     * made half transparent while creating.
     */
    private fun updateSubmitState() {
        val canSubmit = selectedClawType.isNotEmpty() && !isCreating
        binding.btnSubmit.isEnabled = canSubmit
        binding.btnSubmit.alpha = if (canSubmit) 1f else 0.45f
        binding.btnSubmit.background = roundRect(
            resolvePrimaryButtonBg(isCreating),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 999f, Resources.getSystem().displayMetrics).toInt()
        )
        binding.tvSubmit.text = if (isCreating) "创建中..." else "创建我的伙伴"
        binding.progressSubmit.visibility = if (isCreating) View.VISIBLE else View.GONE
    }

    /**
     * Bottom-anchored, full-width dialog with a 0.3 dim and the keyboard shown and resizing the
     * window; it is prefilled with the displayed name and the cursor placed at its end.
     */
    private fun showRenameDialog() {
        val dialog = Dialog(this, R.style.BottomDialog)
        val view = layoutInflater.inflate(R.layout.dialog_rename_partner, null)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        val window = dialog.window ?: return
        window.setWindowAnimations(R.style.animate_dialog)
        val lp = window.attributes
        lp.gravity = Gravity.BOTTOM
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.dimAmount = 0.3f
        window.attributes = lp
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )

        val input = view.findViewById<EditText>(R.id.et_rename_input)
        val counter = view.findViewById<TextView>(R.id.tv_rename_count)
        val cancel = view.findViewById<TextView>(R.id.tv_rename_cancel)
        val confirm = view.findViewById<TextView>(R.id.tv_rename_confirm)
        val close = view.findViewById<ImageView>(R.id.iv_rename_close)
        val current = binding.tvPartnerName.text?.toString().orEmpty()
        input.setText(current)
        input.setSelection(current.length)
        counter.text = "${current.length}/12"
        // The counter shows the current length over 12, updated on each text change; this listener
        // does not itself limit the length.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                counter.text = "${s?.length ?: 0}/12"
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })

        close.setOnClickListener { dialog.dismiss() }
        cancel.setOnClickListener { dialog.dismiss() }
        // The trimmed name must be non-empty; a valid name becomes draftTitle, and titleCustomized
        // turns back off if the user retypes the server title.
        confirm.setOnClickListener {
            val newName = input.text?.toString()?.trim().orEmpty()
            if (newName.isEmpty()) {
                ToastUtils.showToastAsync("伙伴名称不能为空")
                return@setOnClickListener
            }
            draftTitle = newName
            titleCustomized = draftTitle != baseTitle
            updateHeader()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * The click analytics event is sent before the guards, so it is logged even when the request
     * is skipped because one is in flight or nothing is selected.
     */
    private fun createPartner() {
        val map = HashMap<String, String>().apply {
            put("ct", "create_claw_click")
            put("ctvl", binding.tvPartnerName.text?.toString().orEmpty())
            put("pd", "agent")
        }
        Analytics.getInstance().sendClickWithParams(null, map)
        if (isCreating) return
        if (selectedClawType.isEmpty()) {
            ToastUtils.showToastAsync("暂无可选模板，请稍后重试")
            return
        }
        // isCreating is set before the request and reset in finally, so the button is re-enabled
        // whether the call succeeds, fails or throws.
        lifecycleScope.launch {
            isCreating = true
            updateSubmitState()
            showLoading(true)
            try {
                // The name sent is whatever the header displays, which includes the "Apollo"
                // fallback when no title was loaded.
                val data = createPartnerAgent(
                    selectedClawType,
                    draftIcon,
                    binding.tvPartnerName.text?.toString().orEmpty()
                ).awaitWithAMCallback()
                handleCreatePartnerSuccess(data!!)
            } catch (e: AMServerException) {
                Logger.e(TAG, "createPartner failed", e)
                handleCreatePartnerFailure(e.errorCode, e.msg)
            } catch (e: Exception) {
                Logger.e(TAG, "createPartner failed with exception", e)
                showFailedState()
            } finally {
                isCreating = false
                updateSubmitState()
                showLoading(false)
            }
        }
    }

    /**
     * Both agent_id and conversation_id are required to open the chat; either being empty is
     * treated as a failed create.
     */
    private suspend fun handleCreatePartnerSuccess(data: PartnerCreateResultData) {
        val agentId = data.agent_id.orEmpty()
        if (agentId.isEmpty()) {
            showFailedState()
            return
        }
        val newCid = data.conversation_id.orEmpty()
        if (newCid.isEmpty()) {
            showFailedState()
            return
        }
        openCreatedPartner(agentId, newCid)
    }

    /**
     * Sets needRequestData on AppConfig, opens the chat for the new partner marked as new, then
     * returns RESULT_OK and closes this screen.
     */
    private fun openCreatedPartner(agentId: String, cid: String) {
        AppConfig.getInstance().needRequestData = true
        ClawChatRoute.open(
            activity = this,
            assistantId = agentId,
            conversationId = cid,
            isNew = true
        )
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Both the score and member error codes lead to the purchase screen; name, avatar and
     * frequent-click errors only toast the server message (or a default if blank) and keep the
     * form; any other code shows the failure view with the server message.
     */
    private fun handleCreatePartnerFailure(code: Int, msg: String?) {
        when (code) {
            ERROR_SCORE_NOT_ENOUGH -> showScoreNotEnoughDialog()
            ERROR_FREQUENT_CLICK -> ToastUtils.showToastAsync(msg.ifBlankOrDefault("频繁点击"))
            ERROR_MEMBER_NOT_ENOUGH -> showScoreNotEnoughDialog()
            ERROR_NAME_INVALID -> ToastUtils.showToastAsync(msg.ifBlankOrDefault("名称不合规"))
            ERROR_AVATAR_INVALID -> ToastUtils.showToastAsync(msg.ifBlankOrDefault("头像不合规"))
            else -> showFailedState(msg)
        }
    }

    /**
     * Logs a page-view analytics event, shows a toast and opens ActivateMemberActivity with its
     * "tab_select" extra set to "score_package".
     */
    private fun showScoreNotEnoughDialog() {
        val map = HashMap<String, String>().apply { put("ct", "toast_pop_show") }
        Analytics.getInstance().sendPageViewWithParams(null, map)
        ToastUtils.showToastAsync("积分不足，请充值")
        val intent = Intent(this, ActivateMemberActivity::class.java)
        intent.putExtra("tab_select", "score_package")
        startActivity(intent)
    }

    /**
     * Replaces the form with the failure view; a null or blank message falls back to the default
     * text.
     */
    private fun showFailedState(msg: String? = null) {
        binding.tvFailedText.text = msg.ifBlankOrDefault("差一点点成功～请重新添加")
        binding.failedLayout.visibility = View.VISIBLE
        binding.scrollView.visibility = View.GONE
        binding.bottomBar.visibility = View.GONE
        startFailedShake()
    }

    /**
     * Always hides the progress bar, whatever value show has.
     */
    private fun showLoading(show: Boolean) {
        binding.progressBar.visibility = View.GONE
    }

    private fun showMainContent() {
        binding.failedLayout.visibility = View.GONE
        binding.networkErrorLayout.visibility = View.GONE
        binding.scrollView.visibility = View.VISIBLE
        binding.bottomBar.visibility = View.VISIBLE
    }

    /**
     * Restyles the retry button on each call, so it matches the theme in effect when the error
     * appears.
     */
    private fun showNetworkError() {
        binding.scrollView.visibility = View.GONE
        binding.bottomBar.visibility = View.GONE
        binding.failedLayout.visibility = View.GONE
        binding.networkErrorLayout.visibility = View.VISIBLE
        binding.networkErrorLayout.setBackgroundColor(color(R.color.bg_dialogpage))
        binding.tvNetworkErrorText.setTextColor(color(R.color.text_b3))
        val retryBg = resolvePrimaryButtonBg(false)
        val retryText = if (ThemeUtils.isDarkMode(this)) color(R.color.dark_text) else Color.WHITE
        binding.tvNetworkRetry.background = roundRect(
            retryBg,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26f, Resources.getSystem().displayMetrics).toInt()
        )
        binding.tvNetworkRetry.setTextColor(retryText)
    }

    /**
     * translationX is reset first so a repeated failure starts centered; the view moves through 0,
     * -8, 8, -6, 6, 0 dp over 360 ms.
     */
    private fun startFailedShake() {
        binding.failedContent.translationX = 0f
        ObjectAnimator.ofFloat(
            binding.failedContent,
            View.TRANSLATION_X,
            0f,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -8f, Resources.getSystem().displayMetrics).toInt().toFloat(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, Resources.getSystem().displayMetrics).toInt().toFloat(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -6f, Resources.getSystem().displayMetrics).toInt().toFloat(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, Resources.getSystem().displayMetrics).toInt().toFloat(),
            0f
        ).apply {
            duration = 360L
            start()
        }
    }

    /**
     * radius is already in pixels, while strokeWidth is in dp and converted here; the stroke is
     * drawn only when a color is given and the width is positive.
     */
    private fun roundRect(color: Int, radius: Int, strokeColor: Int? = null, strokeWidth: Int = 0): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius.toFloat()
            setColor(color)
            if (strokeColor != null && strokeWidth > 0) {
                setStroke(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth.toFloat(), Resources.getSystem().displayMetrics).toInt(),
                    strokeColor
                )
            }
        }
    }

    /**
     * Same as roundRect but oval and without corners; stroke width is likewise in dp.
     */
    private fun oval(color: Int, strokeColor: Int? = null, strokeWidth: Int = 0): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            if (strokeColor != null && strokeWidth > 0) {
                setStroke(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth.toFloat(), Resources.getSystem().displayMetrics).toInt(),
                    strokeColor
                )
            }
        }
    }

    private fun color(colorRes: Int): Int {
        return ContextCompat.getColor(this, colorRes)
    }

    /**
     * Re-applies every theme-dependent color and icon; it runs at setup and again from
     * notifyDataChange, and uses the current isCreating state for the button fill.
     */
    private fun applyThemeStyles() {
        applyForceDarkSettings()
        val pageBg = color(R.color.bg_dialogpage)
        val refreshBtnBg = color(R.color.add_partner_topbar_button_bg)
        val buttonText = if (ThemeUtils.isDarkMode(this)) color(R.color.dark_text) else Color.WHITE
        val buttonBg = resolvePrimaryButtonBg(isCreating)
        binding.root.setBackgroundColor(pageBg)
        binding.scrollView.setBackgroundColor(pageBg)
        binding.bottomBar.setBackgroundColor(pageBg)
        binding.failedLayout.setBackgroundColor(pageBg)
        binding.tvTitle.setTextColor(color(R.color.text_b1))
        binding.tvPartnerName.setTextColor(color(R.color.text_b1))
        binding.tvIntro.setTextColor(color(R.color.text_b2))
        binding.tvCost.setTextColor(color(R.color.text_b2))
        binding.tvFailedText.setTextColor(color(R.color.text_b3))
        binding.tvEditName.setImageResource(R.drawable.icon_addparter_edit)
        binding.tvRefresh.setImageResource(R.drawable.icon_addparter_refresh)
        binding.tvClose.setImageResource(R.drawable.ic_add_partner_close)
        binding.ivFailed.setImageResource(R.drawable.ic_add_partner_failed)
        binding.tvRefresh.background = roundRect(
            refreshBtnBg,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, Resources.getSystem().displayMetrics).toInt()
        )
        binding.btnSubmit.background = roundRect(
            buttonBg,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 999f, Resources.getSystem().displayMetrics).toInt()
        )
        binding.tvRetry.background = roundRect(
            buttonBg,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26f, Resources.getSystem().displayMetrics).toInt()
        )
        binding.tvSubmit.setTextColor(buttonText)
        binding.tvRetry.setTextColor(buttonText)
        binding.progressSubmit.indeterminateTintList = ColorStateList.valueOf(buttonText)
        ImageViewCompat.setImageTintList(binding.ivCostIcon, ColorStateList.valueOf(color(R.color.add_partner_score_icon_tint)))
        ImageViewCompat.setImageTintMode(binding.ivCostIcon, PorterDuff.Mode.SRC_IN)
    }

    /**
     * On Android 10 and later, force dark is turned off for these containers so the system does
     * not auto-darken colors already picked per theme; older versions have no force dark and
     * return at once.
     */
    private fun applyForceDarkSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        listOf(
            binding.root,
            binding.topBar,
            binding.scrollView,
            binding.contentLayout,
            binding.bottomBar,
            binding.failedLayout,
            binding.failedContent,
            binding.networkErrorLayout
        ).forEach { it.isForceDarkAllowed = false }
    }

    /**
     * While creating, the same RGB is used with alpha 128 of 255, roughly half opacity; otherwise
     * the color resource is returned unchanged.
     */
    private fun resolvePrimaryButtonBg(creating: Boolean): Int {
        val base = color(R.color.add_partner_primary_button_bg)
        return if (creating) Color.argb(128, Color.red(base), Color.green(base), Color.blue(base)) else base
    }

    /**
     * Prefers the icon for the current theme and falls back to the other one; the result is empty
     * only when both are null or blank.
     */
    private fun resolveTemplateIcon(template: PartnerTemplateData): String {
        return if (ThemeUtils.isDarkMode(this)) {
            template.icon_dark_night.orEmpty().ifBlank { template.icon.orEmpty() }
        } else {
            template.icon.orEmpty().ifBlank { template.icon_dark_night.orEmpty() }
        }
    }

    /**
     * Treats null, empty and whitespace-only messages the same and returns the given default for
     * all of them.
     */
    private fun String?.ifBlankOrDefault(defaultValue: String): String {
        return if (this.isNullOrBlank()) defaultValue else this
    }

    /**
     * Order matters: colors first, then header, then chips are rebuilt (which restores selection
     * and detail card), then the submit button.
     */
    private fun notifyDataChange() {
        applyThemeStyles()
        updateHeader()
        renderTemplateCards()
        updateSubmitState()
    }

    /**
     * Keeps a chip's root for its background and its TextView for its text color, so restyling
     * needs no view lookups.
     */
    data class ChipViewHolder(
        val root: View,
        val title: TextView
    )

    companion object {
        private const val TAG = "AddPartnerActivity"
        /**
         * Server error codes handled in handleCreatePartnerFailure; any other code falls to the
         * generic failure view.
         */
        private const val ERROR_SCORE_NOT_ENOUGH = -1001
        private const val ERROR_FREQUENT_CLICK = 10001
        private const val ERROR_MEMBER_NOT_ENOUGH = 10003
        private const val ERROR_NAME_INVALID = 10006
        private const val ERROR_AVATAR_INVALID = 10008

        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, AddPartnerActivity::class.java))
        }
    }
}
