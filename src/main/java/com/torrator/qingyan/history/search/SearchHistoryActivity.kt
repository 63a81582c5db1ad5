/*
 * Screen for searching conversation history records. Text typed in the input field goes to the
 * view model, and this screen collects the view model's search, load-more and delete state flows
 * to pick which panel is visible and to fill the list adapter. On the empty-search state it shows
 * the saved search terms, read as a JSON string list from app config, as tappable tags. Tapping a
 * result opens its conversation, and deleting a row goes through a confirm dialog and then the
 * view model. A needRefresh flag decides whether the cancel button, back press or an opened
 * conversation return RESULT_OK to the caller.
 */
package com.torrator.qingyan.history.search

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.torrator.qingyan.AgentUtils
import com.torrator.qingyan.BaseActivity
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.history.SearchHistoryItemData
import com.torrator.qingyan.bean.news.Tag
import com.torrator.qingyan.history.HistoryConversationNavigator
import com.torrator.qingyan.history.HistoryDataUtil
import com.torrator.qingyan.history.HistorySubscribeReadReporter
import com.torrator.qingyan.homepager.HomePagerActivity
import app.util.ScreenUtils
import app.dialog.CustomAlertDialog
import app.dialog.LoadingDialogManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import app.logging.Logger
import org.json.JSONObject
import app.util3.AppConfig
import app.util3.JsonUtils
import app.util3.ThemeUtils
import app.util3.ToastUtils
import app.util3.WindowUtils
import app.util3.hide
import app.util3.invisible
import app.util3.setVisible
import app.util3.show
import app.util3.textChangesFlow
import app.util3.throttleClicks
import viewbinding.SearchHistoryBinding
import app.ui.widget.BottomSpacingDecoration

class SearchHistoryActivity : BaseActivity() {

    /**
     * Inflated first thing in onCreate; every other method reads it, so none of them may run
     * before that.
     */
    private lateinit var binding: SearchHistoryBinding

    /**
     * Scoped to this activity through ViewModelProvider and assigned in onCreate before
     * initListener, which starts collecting its flows at once.
     */
    private lateinit var viewModel: SearchHistoryViewModel

    /**
     * Built at construction with method references; the callbacks only fire on user taps, by which
     * time binding and viewModel are set.
     */
    private val adapter = SearchHistoryAdapter(
        ::deleteHistoryItem,
        ::enterConversationDetail
    )

    /**
     * Nothing is deleted until the positive button is pressed; the outcome comes back through
     * deleteStateFlow, whose success state carries the row index used to drop the row locally.
     */
    private fun deleteHistoryItem(id: String, position: Int) {
        CustomAlertDialog(this)
            .build()
            .reset()
            .setTitle(HistoryDataUtil.getDeleteConfirmTitle(1, this))
            .setNegativeButton(R.string.cancel, R.color.text_b1) {}
            .setPositiveButton(R.string.confirm_delete, R.color.phone_code_resend) {
                // Position is handed through so the success state can name which adapter row to
                // remove without reloading the list.
                viewModel.deleteHistoryRecord(id, position)
            }
            .show()
    }

    /**
     * Builds the payload for the agent-screen route, marks an unread subscription item as read,
     * then lets the navigator open the conversation and closes this screen only if that worked.
     */
    private fun enterConversationDetail(searchHistoryItemData: SearchHistoryItemData, position: Int) {
        // Falls back to an empty mode when the item has no metadata or no chat mode.
        val chatMode = searchHistoryItemData.metaData?.chatMode ?: ""
        val extraData = JSONObject().apply {
            put("key", "assistant_${searchHistoryItemData.assistantId}")
            put("id", searchHistoryItemData.conversationId)
            put("assistant_id", searchHistoryItemData.assistantId)
            put("navigate_from", "native")
            put("subscribe_id", searchHistoryItemData.metaData?.subscribeId.orEmpty())
            // An item without metadata is reported as already read.
            put("subscribe_is_read", searchHistoryItemData.metaData?.subscribeIsRead ?: true)
            // The mode key is added only when the navigator picks the legacy route for this chat
            // mode.
            if (HistoryConversationNavigator.shouldUseLegacy(chatMode)) {
                put("current_pptmode", chatMode)
            }
        }
        // The flag is changed on the object the adapter already holds, so a list diff could not
        // see it; the row is redrawn explicitly with notifyItemChanged instead.
        searchHistoryItemData.metaData?.let { metaData ->
            if (!metaData.subscribeIsRead) {
                metaData.subscribeIsRead = true
                adapter.notifyItemChanged(position)
                // Set before navigation so the caller is told to reload even if opening the
                // conversation fails and the user leaves by another path.
                needRefresh = true
                HistorySubscribeReadReporter.markRead(
                    searchHistoryItemData.metaData?.subscribeId,
                    searchHistoryItemData.conversationId
                )
            }
        }
        // The trailing lambda starts the agent screen with extraData; open decides whether that
        // route is used and returns whether anything was opened.
        val opened = HistoryConversationNavigator.open(
            this,
            searchHistoryItemData.assistantId,
            searchHistoryItemData.conversationId,
            chatMode
        ) {
            AgentUtils.startAgentActivity(
                this,
                searchHistoryItemData.assistantId,
                extraData,
                "history_record_to_bot_details"
            )
        }
        // When nothing opened the screen stays as it is, with the read flag already changed.
        if (opened) {
            HomePagerActivity.setPanelSlideFlagAndClose()
            if (needRefresh) {
                setResult(Activity.RESULT_OK)
            }
            finish()
        }
    }

    /**
     * Set only by a successful delete or by marking an item read, and never cleared; each exit
     * path checks it before finishing.
     */
    private var needRefresh = false

    companion object {
        private const val TAG: String = "SearchHistoryActivity"
    }

    /**
     * All flow collectors are launched in lifecycleScope, so they stop when the activity is
     * destroyed.
     */
    private fun initListener() {
        lifecycleScope.launch {
            // distinctUntilChanged drops repeats of the same text, and collectLatest cancels the
            // handling of older text when newer text arrives.
            binding.etInput.textChangesFlow()
                .distinctUntilChanged()
                .collectLatest { data ->
                    binding.ivClear.setVisible(data.isNotEmpty())
                    viewModel.updateInput(data)
                }
        }
        // Clearing the field re-enters the text flow above with an empty string, which hides this
        // icon and sends empty input to the view model.
        binding.ivClear.throttleClicks {
            binding.etInput.setText("")
        }
        lifecycleScope.launch {
            viewModel.searchStateFlow.collectLatest { state ->
                when (state) {
                    SearchHistoryState.SearchHistoryStart -> {
                        showLoadingState()
                    }

                    SearchHistoryState.SearchHistoryFailed -> {
                        showSearchErrorState()
                    }

                    // The list is emptied so old results cannot show again later; the saved-terms
                    // panel is then rebuilt from config.
                    SearchHistoryState.SearchEmpty -> {
                        // 用于清空RecyclerView
                        adapter.submitList(emptyList())
                        showSearchHistoryRecordList()
                    }

                    is SearchHistoryState.SearchHistorySuccess -> {
                        // An empty result shows the no-result panel and leaves the adapter's old
                        // rows in place, hidden.
                        if (state.searchResult.isEmpty()) {
                            showSearchNoResultState()
                        } else {
                            showNormalSearchState()
                            // submitList不可以传入同一个引用，否则UI不会被刷新
                            adapter.submitList(state.searchResult.toList())
                        }
                    }
                }
            }
        }
        lifecycleScope.launch {
            // Each load-more state carries the whole result list, which replaces the adapter
            // contents rather than being appended.
            viewModel.loadMoreStateFlow.collectLatest { state ->
                // submitList不可以传入同一个引用，否则UI不会被刷新
                adapter.submitList(state.searchResult.toList())
            }
        }
        lifecycleScope.launch {
            viewModel.deleteStateFlow.collectLatest { state ->
                when (state) {
                    DeleteHistoryState.DeleteHistoryStart -> {
                        LoadingDialogManager.getInstance().show(fragmentManager, "删除中...")
                    }

                    DeleteHistoryState.DeleteHistoryFailed -> {
                        LoadingDialogManager.getInstance().dismiss()
                        ToastUtils.showToastAsync("网络异常，请稍后重试")
                    }

                    is DeleteHistoryState.DeleteHistorySuccess -> {
                        needRefresh = true
                        LoadingDialogManager.getInstance().dismiss()
                        ToastUtils.showToastAsync("已删除")
                        // Works on a copy of the current list, e.g. five rows with index 2 leave
                        // four rows, and the old rows 3 and 4 move up to 2 and 3.
                        val dataList = adapter.currentList.toMutableList()
                        dataList.removeAt(state.index)
                        // submitList不可以传入同一个引用，否则UI不会被刷新
                        adapter.submitList(dataList)
                        // Deleting the last visible result switches to the no-result panel.
                        if (dataList.isEmpty()) {
                            showSearchNoResultState()
                        }
                    }
                }
            }
        }
        // The search key only hides the keyboard and saves the term; the query itself is driven by
        // the text flow. Returning true consumes the action.
        binding.etInput.setOnEditorActionListener { textView, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                WindowUtils.hideKeyboardForView(this, binding.etInput)
                val searchContent = binding.etInput.text?.toString() ?: ""
                // Only empty text is skipped when saving.
                if (searchContent.isNotEmpty()) {
                    viewModel.saveSearchRecord(searchContent)
                }
                true
            } else {
                false
            }
        }
        // Clearing all saved terms overwrites the config value and switches straight to the empty
        // panel; the view model is not involved.
        binding.ivDelete.throttleClicks {
            CustomAlertDialog(this)
                .build()
                .reset()
                .setTitle(R.string.delete_search_record_tips)
                .setNegativeButton(R.string.cancel, R.color.text_b1, null)
                .setPositiveButton(R.string.confirm_delete, R.color.phone_code_resend) {
                    AppConfig.getInstance().searchHistory = ""
                    showSearchHistoryEmptyState()
                    ToastUtils.showToastAsync("已删除")
                }
                .show()
        }
        // Same exit rule as back press and opened conversations: RESULT_OK only after a delete or
        // a read change.
        binding.tvCancel.throttleClicks {
            if (needRefresh) {
                setResult(Activity.RESULT_OK)
            }
            finish()
        }
        // Setting the text feeds the text flow, which starts the search; the cursor is moved to
        // the end and the tag is saved again as a search record.
        binding.tagLayout.setOnTagClickListener { tag ->
            val historyItem = tag.name
            binding.etInput.setText(historyItem)
            binding.etInput.setSelection(historyItem?.length ?: 0)
            if (!historyItem.isNullOrEmpty()) {
                viewModel.saveSearchRecord(historyItem)
            }
        }
        // Retry searches the current text directly, because re-setting the same text would be
        // dropped by distinctUntilChanged.
        binding.tvErrorRetry.throttleClicks {
            viewModel.searchHistory(binding.etInput.text?.toString() ?: "")
        }
    }

    private fun initView() {
        binding.rcvSearch.apply {
            adapter = this@SearchHistoryActivity.adapter
            layoutManager = LinearLayoutManager(this@SearchHistoryActivity, RecyclerView.VERTICAL, false)
//            data列表等距间隔
            addItemDecoration(
                BottomSpacingDecoration(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        10F,
                        Resources.getSystem().displayMetrics
                    ).toInt()
                )
            )
            // Asks for more results when the second-to-last item is the last fully visible one,
            // e.g. with 20 items this fires when position 18 is completely on screen.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                    if (lastItemPosition == this@SearchHistoryActivity.adapter.itemCount - 2) {
                        val searchKey = binding.etInput.text?.toString() ?: ""
                        viewModel.loadMoreSearchHistory(searchKey)
                    }
                }
            })
        }
        // The spinner is started once here and runs for the life of the screen; showing it depends
        // only on the visibility of llLoading.
        binding.etInput.requestFocus()
        showSearchHistoryRecordList()
        startLoadingAnim()
    }

    /**
     * 开启全面屏效果
     */
    private fun setupFullscreenShow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val decorView = window.decorView
        // LAYOUT_FULLSCREEN lets content draw under the status bar, which is why onCreate pads the
        // root's top by the status bar height.
        val option =
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        decorView.systemUiVisibility = option
        window.statusBarColor = Color.TRANSPARENT
        // Runs after the system UI flags so that the theme-based status bar settings in
        // updateColor are applied last.
        updateColor()
    }

    /**
     * Each state method sets the same group of panels so that one state's leftovers cannot stay
     * visible; the list is made invisible rather than hidden.
     */
    private fun showLoadingState() {
        binding.llSearchRecord.hide()
        binding.flAbnormal.hide()
        binding.llLoading.show()
        binding.rcvSearch.invisible()
    }

    private fun showNormalSearchState() {
        binding.llSearchRecord.hide()
        binding.flAbnormal.hide()
        binding.llLoading.hide()
        binding.rcvSearch.show()
    }

    private fun showSearchErrorState() {
        binding.llSearchRecord.hide()
        binding.flAbnormal.show()
        binding.llLoading.hide()
        binding.llError.show()
        binding.llEmpty.hide()
        binding.rcvSearch.invisible()
    }

    private fun showSearchHistory(history: List<String>) {
        binding.llSearchRecord.show()
        binding.flAbnormal.hide()
        binding.llLoading.hide()
        binding.rcvSearch.invisible()
        // Each saved term becomes one tag, in stored order.
        binding.tagLayout.setTags(history.map { Tag(it) })
    }

    private fun showSearchHistoryEmptyState() {
        binding.llSearchRecord.hide()
        binding.flAbnormal.show()
        binding.llLoading.hide()
        binding.llError.hide()
        binding.llEmpty.show()
        binding.tvEmptyTips.text = getString(R.string.search_history_empty_tips)
        binding.rcvSearch.invisible()
    }

    /**
     * Stored terms are a JSON array of strings; a blank config value or an empty array gives the
     * empty panel.
     */
    private fun showSearchHistoryRecordList() {
        val historyRecord = AppConfig.getInstance().searchHistory
        try {
            val historyType = object : TypeToken<List<String>>() {}.type
            if (historyRecord.isEmpty()) {
                showSearchHistoryEmptyState()
            } else {
                val history = JsonUtils.fromJson<List<String>>(historyRecord, historyType)
                if (history.isEmpty()) {
                    showSearchHistoryEmptyState()
                } else {
                    showSearchHistory(history)
                }
            }
        } catch (e: Exception) {
            // A parse failure is only logged, so the panels stay as they were before the call.
            Logger.e(TAG, "parse history search record failed", e)
        }
    }

    private fun showSearchNoResultState() {
        binding.llSearchRecord.hide()
        binding.flAbnormal.show()
        binding.llLoading.hide()
        binding.llError.hide()
        binding.llEmpty.show()
        binding.tvEmptyTips.text = getString(R.string.search_history_no_result)
        binding.rcvSearch.invisible()
    }

    private fun startLoadingAnim() {
        // Full turn around the view's center, repeated without end, one second per turn at
        // constant speed.
        val rotate = RotateAnimation(
            0F,
            359F,
            Animation.RELATIVE_TO_SELF,
            0.5F,
            Animation.RELATIVE_TO_SELF,
            0.5F
        )
        //设置循环
        rotate.repeatCount = Animation.INFINITE
        rotate.startOffset = 0
        //设置动画持续周期
        rotate.duration = 1000
        //表示动画的集中方式
        rotate.interpolator = LinearInterpolator()
        binding.ivLoading.startAnimation(rotate)
    }

    /**
     * Called at setup and on every configuration change, so a switch between light and dark theme
     * recolors the input, title and tags without recreating the screen.
     */
    private fun updateColor() {
        val isNight = ThemeUtils.isDarkMode(this)
        if (isNight) {
            binding.etInput.setTextColor(getColor(R.color.color_search_input_text))
            binding.etInput.setHintTextColor(getColor(R.color.color_search_input_text_hint))
            binding.tvTitle.setTextColor(getColor(R.color.color_search_input_text))
            binding.tagLayout.setTagTextColor(getColor(R.color.color_search_input_text))
        } else {
            binding.etInput.setTextColor(getColor(R.color.text_b1))
            binding.etInput.setHintTextColor(getColor(R.color.text_b3))
            binding.tvTitle.setTextColor(getColor(R.color.text_b1))
            binding.tagLayout.setTagTextColor(getColor(R.color.text_b1))
        }
        binding.flSearchInput.background = getDrawable(R.drawable.intelligent_agent_center_et_bg)
        binding.root.setBackgroundColor(resources.getColor(R.color.background))
        // Dark status bar icons are used only outside dark mode.
        WindowUtils.setLightStatusBar(window, !ThemeUtils.isDarkMode(this))
        WindowUtils.setStatusBarColor(this, R.color.background)
    }

    /**
     * A press outside the focused text field drops focus and hides the keyboard; the event is
     * still passed on, so the tapped view reacts as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view is EditText) {
                val outRect = Rect()
                view.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    view.clearFocus()
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        if (needRefresh) {
            setResult(Activity.RESULT_OK)
        }
        // Result is set before super, which finishes the activity.
        super.onBackPressed()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateColor()
        // Rebinds every row so the adapter's views pick up the new theme colors.
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SearchHistoryBinding.inflate(layoutInflater)
        // 15dp side padding, computed with system display metrics, plus a top inset equal to the
        // status bar height because the layout draws under it.
        binding.root.setPadding(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15F,
                Resources.getSystem().displayMetrics
            ).toInt(),
            ScreenUtils.getStatusBarHeight(this),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15F,
                Resources.getSystem().displayMetrics
            ).toInt(),
            0
        )
        viewModel = ViewModelProvider(this).get(SearchHistoryViewModel::class.java)
        // Content is set before setupFullscreenShow, which reads window and binding views.
        setContentView(binding.root)
        setupFullscreenShow()
        initView()
        // Listeners run last, after the list, adapter and initial panel are in place.
        initListener()
    }
}
