/*
 * Searches the user's stored memories locally and lets them edit or delete a match from a
 * long-press menu. On create it fetches the full list once through AMServer and caches it in
 * memoryList. Each text change, or the keyboard's search action, filters that cache by substring
 * and hands the hits to MemoryAdapter. Deletes and edits go through server calls whose callbacks
 * update the cache and the adapter and post a sticky MemoryChangedEvent for other subscribers.
 * Facts returned by an edit pass through a privacy confirmation before AddConfirmCallback submits
 * them, and it reruns the current search when the user chose to keep them.
 */
package com.torrator.qingyan.memory

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.torrator.qingyan.BaseActivity
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.ItemMemoryBean
import com.torrator.qingyan.bean.ReqConfirm
import com.torrator.qingyan.bean.ReqDeleteMemory
import com.torrator.qingyan.bean.ResMemoryItem
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.AMServer
import com.torrator.qingyan.setting.ConfirmDialog
import adapter.MemoryAdapter
import org.greenrobot.eventbus.EventBus
import viewbinding.ActivitySearchBinding
import viewbinding.ViewEmptyBinding
import decoration.InsetDividerItemDecoration
import app.dialog.LoadingDialogManager
import event.MemoryChangedEvent
import app.logging.Logger
import popup.MemoryItemMenu
import app.util3.Analytics
import app.util3.ThemeUtils
import app.util3.ToastUtils
import app.util3.WindowUtils

class SearchActivity : BaseActivity() {

    private lateinit var binding: ActivitySearchBinding

    private val memoryAdapter by lazy { MemoryAdapter() }

    /**
     * Built lazily on first access, so the empty-state view is inflated only once and is then
     * reused by the adapter for every empty result.
     */
    private val emptyView: LinearLayout by lazy {
        val emptyBinding = ViewEmptyBinding.inflate(layoutInflater).apply {
            emptyText.text = "暂无搜索结果"
            emptyImage.setImageResource(R.drawable.ic_empty)
        }
        emptyBinding.root
    }

    /**
     * Stays null until the first successful load, so any search typed before then shows the empty
     * state. It is replaced wholesale on reload and narrowed on delete.
     */
    private var memoryList: List<ItemMemoryBean>? = null

    /**
     * Repeats the dark-mode branch from onCreate, so a theme change picks the same background and
     * status-bar icon style as a fresh start.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isDarkMode = ThemeUtils.isDarkMode(this)
        if (isDarkMode) {
            binding.ivBackground.setImageResource(R.drawable.bg_16_29e7e8e9)
            WindowUtils.setLightStatusBar(window, false)
        } else {
            binding.ivBackground.setImageResource(R.drawable.bg_16_0a1a2029)
            WindowUtils.setLightStatusBar(window, true)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.apply {

            recyclerView.apply {
                layoutManager = LinearLayoutManager(this@SearchActivity)
                adapter = memoryAdapter
                // The dip values are converted with system display metrics and truncated by toInt.
                // At density 2.75, the 1dp divider becomes 2 px and the 16dp inset becomes 44 px.
                addItemDecoration(
                    InsetDividerItemDecoration(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 1f, Resources.getSystem().displayMetrics
                        ).toInt(),
                        resources.getColor(R.color.color_bg_memory_item),
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 16f, Resources.getSystem().displayMetrics
                        ).toInt()
                    )
                )
            }

            memoryAdapter.setEmptyView(emptyView)
            memoryAdapter.setListener(object : MemoryAdapter.MemoryListener {
                override fun onRetry() {}
                override fun onItemLongClick(itemView: View, item: ItemMemoryBean, position: Int) {
                    // Hides the keyboard first so the popup menu is not covered by the input
                    // method.
                    WindowUtils.hideKeyboard(this@SearchActivity, this@SearchActivity)
                    // 显示条目菜单
                    val menu = MemoryItemMenu()
                    menu.show(this@SearchActivity, itemView, {
                        // 修改记忆
                        showEditDialog(item)
                    }, {
                        // 删除记忆二次确认
                        ConfirmDialog(
                            this@SearchActivity,
                            this@SearchActivity
                        ).setTitle("此条记忆被删除后，不可恢复及撤销，是否确认删除记忆？")
                            .setOkText("确认删除").setCancelTextColor(R.color.text_b1)
                            .setOnClickListener(object : ConfirmDialog.Listener {
                                override fun onOkClick() {
                                    deleteMemory(item, position)
                                }


                                override fun onCancelClick() {
                                }
                            }).show()
                    }, {
                        // The third menu callback clears the highlighted background of the pressed
                        // row once the menu goes away.
                        memoryAdapter.clearItemBackground(position)
                    })
                }
            })

            etInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
                // Runs on every keystroke, so results update live. Input of only spaces trims to
                // empty, which hides the clear icon and clears the list.
                override fun afterTextChanged(editable: Editable?) {
                    if (editable != null) {
                        val value = editable.toString().trim()
                        if (!TextUtils.isEmpty(value)) {
                            ivInputClear.visibility = View.VISIBLE
                        } else {
                            ivInputClear.visibility = View.GONE
                        }
                        searchMemories(value)
                    }
                }
            })

            // Returning true stops the action from being handled further. Any other action is
            // passed on unchanged.
            etInput.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { // 如果是搜索按钮
                    searchMemories(etInput.text.toString().trim())// 处理搜索
                    true // 消费事件
                } else {
                    false
                }
            }

            ivBack.setOnClickListener { finish() }

            ivInputClear.setOnClickListener {
                // Setting empty text goes through afterTextChanged, which hides the clear icon and
                // empties the results.
                etInput.setText("")
            }

            WindowUtils.setStatusBarColor(this@SearchActivity, R.color.white)

            // 按深色模式设置背景和状态栏
            if (ThemeUtils.isDarkMode(this@SearchActivity)) {
                ivBackground.setImageResource(R.drawable.bg_16_29e7e8e9)
                WindowUtils.setLightStatusBar(window, false)
            } else {
                ivBackground.setImageResource(R.drawable.bg_16_0a1a2029)
                WindowUtils.setLightStatusBar(window, true)
            }

            // The first load passes refreshSearch as false, so it fills the cache without running
            // a search.
            loadMemoryList()
            val datas = HashMap<String, String>()
            datas["ct"] = "memory_search_click"
            datas["bt"] = "cl"
            // Sends one click event with these two parameters on each onCreate.
            Analytics.getInstance().sendClickWithParams("", datas)
        }
    }

    /**
     * The match is a case-sensitive substring test on item.memory. For example, "cat" matches "my
     * cat" but not "Cat". Items whose memory is null or empty are skipped by TextUtils.isEmpty.
     */
    private fun searchMemories(query: String) {
        if (TextUtils.isEmpty(query)) {
            memoryAdapter.clearAndShowEmpty()
            return
        }

        // 显示搜索中状态
        memoryAdapter.showLoadingState()

        val list = memoryList

        // A null cache, meaning nothing is loaded yet, is treated the same as an empty list.
        if (list == null || list.isEmpty()) {
            memoryAdapter.clearAndShowEmpty()
            return
        }

        val searchResults = ArrayList<ItemMemoryBean>()
        for (item in list) {
            if (!TextUtils.isEmpty(item.memory) && item.memory.contains(query)) {
                searchResults.add(item)
            }
        }

        if (searchResults.isEmpty()) {
            memoryAdapter.clearAndShowEmpty()
        } else {
            // The results hold the same object references as memoryList, which deleteMemory relies
            // on when it filters by identity.
            memoryAdapter.setItems(searchResults)
        }
    }

    /**
     * With refreshSearch set to true, a successful reload reruns the search for the current input
     * and posts a change event. This is how edits and confirmed adds update the visible results.
     */
    private fun loadMemoryList(refreshSearch: Boolean = false) {
        AMServer.getMemoryList(object : AMRetrofitCallback<ResMemoryItem>() {
            override fun success(t: ResMemoryItem?) {
                handleMemoryList(t)
            }

            // On failure the previously cached list stays in use and the user is told.
            override fun failed(errorCode: Int, msg: String?) {
                ToastUtils.showToastAsync("清言繁忙，请稍后重试")
            }

            private fun handleMemoryList(t: ResMemoryItem?) {
                // A null response leaves the current cache untouched.
                if (t == null) return
                memoryList = t.memory_list
                if (refreshSearch) {
                    searchWithCurrentInput()
                }
            }
        })
    }

    private fun searchWithCurrentInput() {
        val keyword = binding.etInput.text.toString()
        searchMemories(keyword.trim())
        // A sticky post is kept by EventBus, so subscribers that register later still receive the
        // most recent MemoryChangedEvent.
        EventBus.getDefault().postSticky(MemoryChangedEvent())
    }

    /**
     * 删除记忆
     */
    private fun deleteMemory(item: ItemMemoryBean, position: Int) {
        // The loading dialog is dismissed on both the success path and the failure path below.
        LoadingDialogManager.getInstance().show(fragmentManager, "删除中")
        val requestBean = ReqDeleteMemory("main_chat", item.id)
        AMServer.deleteMemory(requestBean, object : AMRetrofitCallback<Any>() {
            override fun success(t: Any?) {
                // The row is removed only when the response body is non-null. Otherwise the dialog
                // simply closes and the list stays as it is.
                if (t != null) {
                    memoryAdapter.removeItem(item, position)
                    // Filtering by reference identity (!==) drops exactly the object that was
                    // shown, even if another item has equal content.
                    memoryList = memoryList?.filter { it !== item }
                    EventBus.getDefault().postSticky(MemoryChangedEvent())
                }
                LoadingDialogManager.getInstance().dismiss()
            }

            override fun failed(errorCode: Int, msg: String?) {
                LoadingDialogManager.getInstance().dismiss()
                ToastUtils.showToastAsync("清言繁忙，请稍后重试")
            }

        })
    }

    /**
     * Opens InputDialog in update mode for the chosen item. A null item does nothing.
     */
    private fun showEditDialog(item: ItemMemoryBean?) {
        if (item == null) return
        val dialog = InputDialog.newInstance("key_type_memory_update", item)
        dialog.setListener(object : InputDialog.OnMemoryChangeListener {
            // When the dialog reports extracted facts, they go to the privacy confirmation instead
            // of being saved directly.
            override fun onFactsConfirmed(fact: MutableList<String>, tag: String) {
                showSensitiveConfirm(fact, tag)
            }

            override fun onMemoryUpdated(memory: ItemMemoryBean) {
                // A direct update only needs a reload, and reloading with true refreshes the
                // visible results.
                loadMemoryList(true)
            }

            override fun onMemoryAdded() {

            }
        })
        dialog.show(supportFragmentManager, "InputDialog")
    }

    /**
     * 记忆敏感信息确认
     */
    private fun showSensitiveConfirm(fact: MutableList<String>, tag: String) {
        ConfirmDialog(
            this@SearchActivity,
            this@SearchActivity
        ).setTitle("该信息可能包含个人隐私内容，是否需要清言记住此信息？")
            .setOkText("需要").setCancelText("不需要").setCancelTextColor(R.color.text_b1)
            .setOnClickListener(object : ConfirmDialog.Listener {
                override fun onOkClick() {
                    submitAddMemory(fact, true, tag)
                }


                override fun onCancelClick() {
                    submitAddMemory(fact, false)
                }
            }).show()
    }

    /**
     * The remember flag is sent as its string form, "true" or "false". When the cancel path omits
     * tag, the default empty string is used.
     */
    private fun submitAddMemory(fact: MutableList<String>, remember: Boolean, tag: String? = "") {
        LoadingDialogManager.getInstance().show(fragmentManager, "提交中")
        AMServer.updateMemoryConfirmAdd(ReqConfirm("main_chat", fact, remember.toString(), "", tag), AddConfirmCallback(remember, this@SearchActivity))

    }

    /**
     * Keeps the remember choice so that success can show the matching toast and reload only when
     * the facts were kept.
     */
    private class AddConfirmCallback(
        private val remember: Boolean,
        private val activity: SearchActivity
    ) : AMRetrofitCallback<Any>() {

        override fun success(t: Any?) {
            LoadingDialogManager.getInstance().dismiss()
            // Only a remembered fact changes stored memories, so only that branch reloads the list
            // and reruns the search.
            if (remember) {
                ToastUtils.showToastAsync("提交成功")
                activity.loadMemoryList(true)
            } else {
                ToastUtils.showToastAsync("清言将不会记录此条信息")
            }
        }

        override fun failed(errorCode: Int, msg: String?) {
            // 记忆增加失败
            LoadingDialogManager.getInstance().dismiss()
            Logger.debug("---> 获取记忆 add 二次确认：$msg")
            // The server message is matched exactly against known codes, and two of them share one
            // toast. A null or unknown message fails every TextUtils.equals check and falls
            // through to the generic busy toast.
            if (TextUtils.equals("memory_sensitive", msg)) {
                ToastUtils.showToastAsync("请修改后重新提交")
            } else if (TextUtils.equals("memory_no_sense", msg)) {
                ToastUtils.showToastAsync("清言暂未发现有效信息")
            } else if (TextUtils.equals("memory_duplicated", msg)) {
                ToastUtils.showToastAsync("已有相同记忆")
            } else if (TextUtils.equals("reject", msg)) {
                ToastUtils.showToastAsync("请修改后重新提交")
            } else {
                ToastUtils.showToastAsync("清言繁忙，请稍后重试")
            }
        }

    }
}
