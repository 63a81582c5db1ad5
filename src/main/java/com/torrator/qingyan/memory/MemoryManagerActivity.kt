/*
 * Shows the user's saved memories in a RecyclerView and lets them add, edit, delete, clear them,
 * and turn memory saving on or off. Each change is a request through AMServer with an
 * AMRetrofitCallback. Most successful changes call initData, which fetches the whole list again
 * and passes it to onMemoryListLoaded. That method redraws the adapter, the switch icon, and the
 * search, clear and add controls. A single delete is the exception: it updates the adapter in
 * place. isSwitchOn holds the server's switch state and is shared by the loader and toggleSwitch.
 */
package com.torrator.qingyan.memory

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.util.NetworkUtils
import app.util3.Analytics
import app.util3.ActionThrottle
import app.util3.ThemeUtils
import app.util3.ToastUtils
import app.util3.WebUrls
import app.util3.WindowUtils
import app.util3.throttleClicks
import com.torrator.qingyan.BaseActivity
import com.torrator.qingyan.FullScreenWebViewContainerActivity
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.ItemMemoryBean
import com.torrator.qingyan.bean.ReqConfirm
import com.torrator.qingyan.bean.ReqDeleteAllMemory
import com.torrator.qingyan.bean.ReqDeleteMemory
import com.torrator.qingyan.bean.ResMemoryItem
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.AMServer
import com.torrator.qingyan.setting.ConfirmDialog
import adapter.MemoryAdapter
import app.dialog.LoadingDialogManager
import popup.MemoryItemMenu
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import decoration.InsetDividerItemDecoration
import viewbinding.ActivityMemoryManagerBinding
import event.MemoryChangedEvent
import app.logging.Logger
import java.util.HashMap

class MemoryManagerActivity : BaseActivity(){
    private lateinit var binding: ActivityMemoryManagerBinding

    /**
     * Size limit for the list. At or above it the add button is dimmed and disabled. For example,
     * 100 items from the server disable it, and a delete that leaves the adapter with 99 enables
     * it again.
     */
    private val limit = 100
    /**
     * One adapter shared by the loader, the delete handlers and the long-press menu, created on
     * first use.
     */
    private val memoryAdapter by lazy { MemoryAdapter() }
    /**
     * Starts true until the first list response replaces it with memory_status; toggleSwitch flips
     * it before its request is sent.
     */
    private var isSwitchOn = true //是否开启记忆

    /**
     * Sends the user's privacy choice for the extracted facts. When isYes is true they are sent
     * with the id from the input dialog; when false, id keeps its empty default. A loading dialog
     * covers the request and is dismissed in both callbacks. Only an accepted add reloads the
     * list, because a declined one leaves it unchanged.
     */
    private fun submitAdd(list: List<String>, isYes: Boolean, id: String = "") {
        LoadingDialogManager.getInstance().show(fragmentManager, "提交中")
        AMServer.updateMemoryConfirmAdd(
            ReqConfirm("main_chat", list, isYes.toString(), "", id),
            object : AMRetrofitCallback<Any>() {
                override fun failed(statusCode: Int, errorMsg: String?) {
                    LoadingDialogManager.getInstance().dismiss()
                    Logger.log("---> 获取记忆 add 二次确认：" + errorMsg)
                    // Known server error codes map to specific messages. Any other code, including
                    // a null errorMsg, falls through to the generic busy message.
                    var msg = ""
                    if (errorMsg == "memory_sensitive") {
                        msg = "请修改后重新提交"
                    } else if (errorMsg == "memory_no_sense") {
                        msg = "清言暂未发现有效信息"
                    } else if (errorMsg == "memory_duplicated") {
                        msg = "已有相同记忆"
                    } else if (errorMsg == "reject") {
                        msg = "请修改后重新提交"
                    } else {
                        msg = "清言繁忙，请稍后重试"
                    }
                    ToastUtils.showToastAsync(msg)
                }

                override fun success(response: Any?) {
                    LoadingDialogManager.getInstance().dismiss()
                    if (isYes) {
                        initData()
                        ToastUtils.showToastAsync("提交成功")
                    } else {
                        ToastUtils.showToastAsync("清言将不会记录此条信息")
                    }
                }
            })
    }


    /**
     * Reloads the full list. With no network it shows the adapter's error state and sends no
     * request, so the adapter's retry callback is the way back. On failure, search and clear are
     * hidden because there is no list for them to act on.
     */
    fun initData() {
        if (!NetworkUtils.isNetworkAvailable(this@MemoryManagerActivity)) {
            //没有网络状态
            memoryAdapter.showErrorState()
            return
        }
        AMServer.getMemoryList(object : AMRetrofitCallback<ResMemoryItem>() {
            override fun failed(statusCode: Int, errorMsg: String?) {
                Logger.log("---> 获取记忆失败：" + errorMsg)
                ToastUtils.showToastAsync("清言繁忙，请稍后重试")
                memoryAdapter.showErrorState()
                binding.rvMemory.setBackgroundResource(0)
                binding.ivMemberSearch.visibility = View.GONE
                binding.tvMemoryClear.visibility = View.GONE
            }

            override fun success(response: ResMemoryItem?) {
                onMemoryListLoaded(response)
            }
        })
    }

    /**
     * A null response is ignored and the screen is left as it was, including the loading state
     * shown on first open.
     */
    private fun onMemoryListLoaded(item: ResMemoryItem?) {
        if (item == null) {
            return
        }

        // The server's value replaces any local state of the switch.
        isSwitchOn = item.memory_status

        if (isSwitchOn) {
            binding.ivMemorySaveState.setImageResource(R.drawable.icon_turn_on)
        } else {
            binding.ivMemorySaveState.setImageResource(R.drawable.icon_turn_off)
        }

        // A missing or empty list shows the adapter's empty state and hides search and clear. Add
        // is made usable, since nothing counts toward the limit.
        if (item.memory_list.isNullOrEmpty()) {
            memoryAdapter.clearAndShowEmpty()
            binding.ivMemberSearch.visibility = View.GONE
            binding.tvMemoryClear.visibility = View.GONE
            binding.rvMemory.setBackgroundResource(0)
            binding.tvMemoryAdd.alpha = 1f
            binding.tvMemoryAdd.isEnabled = true
            return
        } else if (binding.rvMemory.background != getDrawable(R.drawable.bg_memory_list)) {
            binding.rvMemory.setBackgroundResource(R.drawable.bg_memory_list)
        }

        // toMutableList gives the adapter its own mutable copy, separate from the response object.
        memoryAdapter.setItems(item.memory_list.toMutableList())
        binding.ivMemberSearch.visibility = View.VISIBLE
        binding.tvMemoryClear.visibility = View.VISIBLE

        if (item.memory_list.size >= limit) {
            binding.tvMemoryAdd.alpha = 0.5f
            binding.tvMemoryAdd.isEnabled = false
        } else {
            // Enables add again only if it was disabled. For example, a reload after the list
            // drops from 100 to 80 restores full alpha and enabled.
            if (!binding.tvMemoryAdd.isEnabled) {
                binding.tvMemoryAdd.alpha = 1f
                binding.tvMemoryAdd.isEnabled = true
            }
        }
    }

    /**
     * Sets up the window, click handlers, the adapter listener and the RecyclerView first. The
     * first initData runs near the end, so the adapter and its listener are in place before any
     * result arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMemoryManagerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowUtils.setTransparentStatusBar(window)
        var statusBarHeight = WindowUtils.getStatusBarHeight(this)
        val head = binding.layoutTitle
        // Moves the title bar down by the status bar height so it sits below the transparent
        // status bar. This is skipped if the title's layout params are not ConstraintLayout
        // params.
        if (head.layoutParams is ConstraintLayout.LayoutParams) {
            val layoutParams = head.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = statusBarHeight
            head.layoutParams = layoutParams
        }
        val isDarkMode = ThemeUtils.isDarkMode(this)
        WindowUtils.setLightStatusBar(window, !isDarkMode)

        binding.tvMemoryLearn.setOnClickListener {
            val map = HashMap<String, String>()
            map["ct"] = "memory_learn_click"
            map["bt"] = "cl"
            Analytics.getInstance().sendClickWithParams("", map)
            val intent = Intent(this, FullScreenWebViewContainerActivity::class.java)
            intent.putExtra("url", WebUrls.memoryIntroductionUrl())
            startActivity(intent)
        }

        binding.ivBack.setOnClickListener { finish() }

        // Uses throttleClicks rather than a plain listener, because each tap flips isSwitchOn and
        // sends a request.
        binding.ivMemorySaveState.throttleClicks {
            toggleSwitch()
        }

        binding.ivMemberSearch.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }

        binding.tvMemoryClear.setOnClickListener {

            val map = HashMap<String, String>()
            map["ct"] = "memory_clear_click"
            map["bt"] = "cl"
            Analytics.getInstance().sendClickWithParams("", map)

            ConfirmDialog(this, this)
                .setTitle("清言将忘记其记忆的有关您的聊天的所有信息，此操作无法撤销。是否确认清空记忆？")
                .setOkText("确认清空").setCancelTextColor(R.color.text_b1)
                .setOnClickListener(object : ConfirmDialog.Listener {
                    override fun onOkClick() {
                        // When ActionThrottle reports a repeated tap, the confirm click sends
                        // neither the analytics event nor a second delete-all request.
                        if (!ActionThrottle.isRepeatedTap()) {
                            val map = HashMap<String, String>()
                            map["ct"] = "memory_clearcheck_click"
                            map["bt"] = "cl"
                            Analytics.getInstance().sendClickWithParams("", map)
                            deleteAllMemory()
                        }
                    }

                    override fun onCancelClick() {}
                }).show()
        }

        binding.tvMemoryAdd.setOnClickListener {

            val map = HashMap<String, String>()
            map["ct"] = "memory_add_click"
            map["bt"] = "cl"
            Analytics.getInstance().sendClickWithParams("", map)

            showInputDialog(true)
        }

        // Sets the add button's text color for the current theme and sets the status bar icon
        // style again, matching the earlier call.
        if (isDarkMode) {
            binding.tvMemoryAdd.setTextColor(resources.getColor(R.color.other_phone_login))
            WindowUtils.setLightStatusBar(window, false)
        } else {
            binding.tvMemoryAdd.setTextColor(resources.getColor(R.color.text_Blue1))
            WindowUtils.setLightStatusBar(window, true)
        }

        memoryAdapter.setListener(object : MemoryAdapter.MemoryListener {
            // The long-press menu gets three callbacks. Edit opens the input dialog in update
            // mode; delete asks for confirmation before calling deleteMemory; the third clears the
            // pressed row's background. The position captured here is the one deleteMemory later
            // uses.
            override fun onItemLongClick(itemView: View, item: ItemMemoryBean, position: Int) {
                val memoryItemMenu = MemoryItemMenu()
                memoryItemMenu.show(this@MemoryManagerActivity, itemView, {
                    showInputDialog(false, item, position)
                    val map = HashMap<String, String>()
                    map["ct"] = "memory_edit_click"
                    map["bt"] = "cl"
                    Analytics.getInstance().sendClickWithParams("", map)
                }, {
                    val map = HashMap<String, String>()
                    map["ct"] = "memory_delete_click"
                    map["bt"] = "cl"
                    Analytics.getInstance().sendClickWithParams("", map)
                    ConfirmDialog(this@MemoryManagerActivity, this@MemoryManagerActivity)
                        .setTitle("此条记忆被删除后，不可恢复及撤销，是否确认删除记忆？")
                        .setOkText("确认删除").setCancelTextColor(R.color.text_b1)
                        .setOnClickListener(object : ConfirmDialog.Listener {
                            override fun onOkClick() {
                                deleteMemory(item, position)
                            }

                            override fun onCancelClick() {}
                        }).show()
                }, {
                    memoryAdapter.clearItemBackground(position)
                })
            }

            // Retry from the error state shows loading first, then fetches the list again.
            override fun onRetry() {
                memoryAdapter.showLoadingState()
                initData()
            }
        })

        val recyclerViewMem = binding.rvMemory

        recyclerViewMem.layoutManager = LinearLayoutManager(this)
        recyclerViewMem.adapter = memoryAdapter
        // Passes the memory item color and two sizes, 1dp and 16dp, converted to pixels with the
        // system display metrics. On a screen with density 3 they become 3px and 48px; toInt
        // truncates any fraction.
        recyclerViewMem.addItemDecoration(
            InsetDividerItemDecoration(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    1f,
                    Resources.getSystem().displayMetrics
                ).toInt(),
                binding.rvMemory.resources.getColor(R.color.color_bg_memory_item),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16f,
                    Resources.getSystem().displayMetrics
                ).toInt()
            )
        )

        memoryAdapter.showLoadingState()
        initData()

        // Page view event, sent each time onCreate runs.
        val map = HashMap<String, String>()
        map["ct"] = "memory_managepage_pop"
        map["bt"] = "pv"
        Analytics.getInstance().sendClickWithParams("", map)

    }

    /**
     * Opens the InputDialog in add or update mode; item is null when adding. Its listener either
     * passes extracted facts on to the privacy confirmation, or reloads the list after the dialog
     * has finished an add or edit by itself.
     */
    private fun showInputDialog(isAdd: Boolean, item: ItemMemoryBean? = null, position: Int = -1) {
        val inputDialog = if (isAdd) {
            InputDialog.newInstance("key_type_memory_add", item)
        } else {
            InputDialog.newInstance("key_type_memory_update", item)
        }

        inputDialog.setListener(object : InputDialog.OnMemoryChangeListener {
            override fun onFactsConfirmed(facts: List<String>, id: String) {
                showPrivacyConfirm(facts, id)
            }

            override fun onMemoryAdded() {
                initData()
            }

            override fun onMemoryUpdated(memory: ItemMemoryBean) {
                initData()
            }
        })

        inputDialog.show(supportFragmentManager, "InputDialog")
    }

    /**
     * Clears every memory on the server. When the response body is non-null it reloads through
     * initData, so the adapter shows its empty state. The loading dialog is dismissed in both
     * callbacks.
     */
    private fun deleteAllMemory() {
        LoadingDialogManager.getInstance().show(fragmentManager, "删除中")
        AMServer.deleteAllMemory(
            ReqDeleteAllMemory("main_chat"),
            object : AMRetrofitCallback<Any>() {
                override fun failed(statusCode: Int, errorMsg: String?) {
                    LoadingDialogManager.getInstance().dismiss()
                    ToastUtils.showToastAsync("清言繁忙，请稍后重试")
                    Logger.log("---> 获取记忆 删除全部：" + errorMsg)
                }

                override fun success(response: Any?) {
                    if (response != null) {
                        ToastUtils.showToastAsync("清空完成")
                        initData()
                    }
                    LoadingDialogManager.getInstance().dismiss()
                }
            })
    }

    /**
     * Deletes one entry and updates the adapter in place rather than fetching the list again. It
     * re-enables add once the count drops below the limit, for example from 100 to 99. When no
     * items remain it hides search, clear and the list background. A null body skips all of these
     * updates, but the loading dialog is still dismissed.
     */
    private fun deleteMemory(item: ItemMemoryBean, position: Int) {
        LoadingDialogManager.getInstance().show(fragmentManager, "删除中")
        AMServer.deleteMemory(
            ReqDeleteMemory("main_chat", item.id),
            object : AMRetrofitCallback<Any>() {
                override fun failed(statusCode: Int, errorMsg: String?) {
                    LoadingDialogManager.getInstance().dismiss()
                    ToastUtils.showToastAsync("清言繁忙，请稍后重试")
                    Logger.log("---> 获取记忆 删除：" + errorMsg)
                }

                override fun success(response: Any?) {
                    if (response != null) {
                        memoryAdapter.removeItem(item, position)
                        if (memoryAdapter.getItems().size < limit) {
                            binding.tvMemoryAdd.alpha = 1f
                            binding.tvMemoryAdd.isEnabled = true
                        }
                        if (memoryAdapter.getItems().isEmpty()) {
                            binding.ivMemberSearch.visibility = View.GONE
                            binding.tvMemoryClear.visibility = View.GONE
                            binding.rvMemory.setBackgroundResource(0)
                        }
                    }
                    LoadingDialogManager.getInstance().dismiss()
                }
            })
    }

    /**
     * The subscription is sticky, so an event posted while the screen was paused is delivered when
     * onResume registers again. The event is removed at once so that it causes only one refresh.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMessage(messageEvent: MemoryChangedEvent) {
        EventBus.getDefault().removeStickyEvent(messageEvent)

        //检测到有记忆变化之后刷新页面
        initData()
    }

    /**
     * Registration follows resume and pause, so change events are handled only while this screen
     * is in the foreground.
     */
    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onResume() {
        EventBus.getDefault().register(this)
        super.onResume()
    }

    /**
     * Asks whether facts that may contain private information should be kept. OK sends them with
     * the id from the input dialog; cancel sends the refusal without an id. Both choices go
     * through submitAdd.
     */
    private fun showPrivacyConfirm(facts: List<String>, id: String) {
        ConfirmDialog(this, this)
            .setTitle("该信息可能包含个人隐私内容，是否需要清言记住此信息？")
            .setOkText("需要").setCancelText("不需要").setCancelTextColor(R.color.text_b1)
            .setOnClickListener(object : ConfirmDialog.Listener {
                override fun onCancelClick() {
                    submitAdd(facts, false)
                }

                override fun onOkClick() {
                    submitAdd(facts, true, id)
                }
            }).show()
    }

    /**
     * The flag is flipped before the request, so the analytics "extra" and the request both carry
     * the new state. The icon only changes in success; after a failure the flag is flipped back so
     * it matches the icon and the server again.
     */
    private fun toggleSwitch() {
        isSwitchOn = !isSwitchOn

        val map = HashMap<String, String>()
        map["ct"] = "memory_switch_click"
        map["bt"] = "cl"
        map["extra"] = if (isSwitchOn) "open" else "close"
        Analytics.getInstance().sendClickWithParams("", map)

        AMServer.updateMemorySaveState(
            isSwitchOn,
            object : AMRetrofitCallback<Any>() {
                override fun failed(statusCode: Int, errorMsg: String?) {
                    isSwitchOn = !isSwitchOn
                    ToastUtils.showToastAsync("清言繁忙，请稍后重试")
                    Logger.log("---> 获取记忆 关闭：" + errorMsg)
                }

                override fun success(response: Any?) {
                    if (isSwitchOn) {
                        binding.ivMemorySaveState.setImageResource(R.drawable.icon_turn_on)
                    } else {
                        binding.ivMemorySaveState.setImageResource(R.drawable.icon_turn_off)
                    }
                }
            })
    }
}
