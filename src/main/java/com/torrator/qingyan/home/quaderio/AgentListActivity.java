/*
 * Shows a searchable list of agents as a bottom-sheet activity and returns the user's pick to its
 * caller. onCreate reads the analytics tag and switch-mode flag, logs a page view and wires the
 * views in initView, which starts an empty search. Every text change or search key press calls
 * searchAgent. searchAgent numbers each request so that only the newest response switches between
 * the list and the empty view. Tapping an agent returns it under "key_action_agent" with
 * RESULT_OK. Close and back return RESULT_OK with no data, and every exit runs the slide-down
 * animation in finish.
 */
package com.torrator.qingyan.home.quaderio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.AgentListData;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.OnlineAgentListDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.CollectionUtils;
import app.util3.WindowUtils;

import app.logging.Logger;

public class AgentListActivity extends BaseActivity {

    private View mLayoutAgentDialog;
    private LinearLayout mEmptyLayout;
    private ImageView mEmptyIv;
    private TextView mEmptyTv;
    private RecyclerView mAgentListRv;
    private ImageView mCloseIv;
    private EditText mSearchEt;
    private ImageView mDeleteIv;
    private AgentListAdapter mAgentListAdapter;
    private boolean mHasChanged = false;
    /**
     * Number of the newest search request; callbacks that captured an older number are dropped.
     */
    private int mSearchSeq = 0;
    /**
     * Analytics source tag sent with every event this screen logs; parseArguments replaces it with
     * the launching intent's key_pds extra.
     */
    private String pds = "index_glm4";
    /**
     * Selects the at_switch_* analytics names instead of the at_list_* ones, e.g. closing logs
     * at_switch_list_close when true and at_list_close when false.
     */
    private boolean mIsAtSwitch = false;

    @Override
    public void finish() {
        // Setting the transition right after super.finish covers every exit path (close, back,
        // item tap) with the same slide-down animation.
        super.finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    public final void initView() {
        mCloseIv = (ImageView) findViewById(R.id.iv_close);
        mCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> dataMap = new HashMap<>();
                // Close is reported under the mode-specific name. The result then carries no
                // Intent, unlike an item tap.
                dataMap.put("ct", mIsAtSwitch ? "at_switch_list_close" : "at_list_close");
                dataMap.put("pds", pds);
                Analytics.getInstance().sendClickWithParams("chat", dataMap);

                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        mDeleteIv = (ImageView) findViewById(R.id.iv_delete);
        mDeleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which hides this button and reruns the
                // empty search.
                mSearchEt.setText("");
            }
        });
        mSearchEt = (EditText) findViewById(R.id.et_search);
        mSearchEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The soft keyboard follows the search box focus: shown when it gains focus,
                // hidden when it loses it.
                if (hasFocus) {
                    ViewCompat.getWindowInsetsController(mSearchEt).show(WindowInsetsCompat.Type.ime());
                } else {
                    ViewCompat.getWindowInsetsController(mSearchEt).hide(WindowInsetsCompat.Type.ime());
                }
            }
        });
        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.d("AgentListActivity onEditorAction called. actionId:" + actionId);
                // Only the IME search action is consumed. It drops focus, hides the keyboard and
                // searches the current text again, even though the text watcher already searched
                // it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Logger.d("AgentListActivity onEditorAction called. actionId:");
                    mSearchEt.clearFocus();
                    ViewCompat.getWindowInsetsController(mSearchEt).hide(WindowInsetsCompat.Type.ime());
                    searchAgent(mSearchEt.getText().toString());
                    return true;
                }
                return false;
            }
        });
        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.d("AgentListActivityafterTextChanged, s:" + s);
                String text = s.toString();
                // Each edit both toggles the clear button and starts a new search. Typing "abc"
                // sends three requests, and the sequence check keeps only the last response.
                mDeleteIv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                searchAgent(text);
            }
        });
        mAgentListRv = (RecyclerView) findViewById(R.id.rv_agent_list);
        mEmptyLayout = (LinearLayout) findViewById(R.id.ll_agent_list_empty);
        mEmptyLayout.setVisibility(View.GONE);
        mEmptyIv = (ImageView) findViewById(R.id.iv_agent_list_empty);
        mEmptyTv = (TextView) findViewById(R.id.tv_agent_list_empty);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mAgentListRv.setLayoutManager(llm);
        // Adds 40 dp below the last row only; see BottomSpacingDecoration.
        int bottomSpacing = ScreenUtils.dp2px(AppContext.getInstance().getContext(), 40.0F);
        BottomSpacingDecoration decoration = new BottomSpacingDecoration(bottomSpacing);
        mAgentListRv.addItemDecoration(decoration);
        mAgentListAdapter = new AgentListAdapter();
        mAgentListAdapter.setOnItemClickListener(new AgentListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Assistant assistant) {
                // Null entries are ignored. Otherwise the agent id and view type are logged, and
                // the Assistant itself is put in the result Intent, which requires it to be
                // Serializable or Parcelable.
                if (assistant == null) {
                    return;
                }

                Map<String, String> dataMap = new HashMap<>();
                dataMap.put("ct", mIsAtSwitch ? "at_switch_list_click" : "at_list_click");
                dataMap.put("ctvl", assistant.getAssistant_id());
                dataMap.put("pds", pds);
                dataMap.put("extra", assistant.getView_type());
                Analytics.getInstance().sendClickWithParams("chat", dataMap);

                Intent data = new Intent();
                data.putExtra("key_action_agent", assistant);
                setResult(Activity.RESULT_OK, data);
                finish();
            }

        });
        mAgentListRv.setAdapter(mAgentListAdapter);
        mAgentListRv.setItemAnimator(null);
        mAgentListRv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list drops focus and hides the keyboard; returning false lets the
                // RecyclerView still scroll and deliver item clicks.
                mSearchEt.clearFocus();
                ViewCompat.getWindowInsetsController(mSearchEt).hide(WindowInsetsCompat.Type.ime());
                return false;
            }
        });
        int height = ScreenUtils.getScreenHeight(this);
        mLayoutAgentDialog = findViewById(R.id.layout_intelligent_agent_share);
        ViewGroup.LayoutParams layoutParams = mLayoutAgentDialog.getLayoutParams();
        // Sheet height is 88% of the screen height, truncated to an int: a 2400 px screen gives
        // 2112 px.
        layoutParams.height = (int) (height * 0.88F);
        mLayoutAgentDialog.setLayoutParams(layoutParams);

        mLayoutAgentDialog.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same keyboard dismissal for touches on the sheet itself; false leaves the touch
                // unconsumed.
                mSearchEt.clearFocus();
                ViewCompat.getWindowInsetsController(mSearchEt).hide(WindowInsetsCompat.Type.ime());
                return false;
            }
        });

        // Loads the unfiltered list as soon as the screen opens.
        searchAgent("");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        WindowUtils.setTransparentStatusBar(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_list);
        // Must run before the page-view event so it logs the caller's pds and mode instead of the
        // field defaults.
        parseArguments();
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("ct", mIsAtSwitch ? "at_switch_list_pop" : "at_list_pop");
        dataMap.put("pds", pds);
        Analytics.getInstance().sendPageViewWithParams("chat", dataMap);
        initView();

        // Back behaves like close, returning RESULT_OK with no data, but logs no close event.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    public void searchAgent(String text) {
        // Queries longer than 20 characters are ignored without bumping the sequence. The list
        // keeps its last result, and a request still in flight for a shorter query can still
        // apply.
        if (text.length() > 20) {
            return;
        }
        // Each accepted call increments and captures the sequence. With "a" as seq 1 and "ab" as
        // seq 2, a late reply for "a" no longer matches and is dropped.
        final int seq = ++mSearchSeq;
        OnlineAgentListDataSource.INSTANCE.getRemoteAgentListData(text, 40, new AMRetrofitCallback<AgentListData>() {
            @Override
            public void failed(int code, String msg) {
                // Only a failure of the newest request swaps the list for the empty layout.
                if (seq != mSearchSeq) {
                    return;
                }
                mAgentListRv.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void success(AgentListData data) {
                if (seq != mSearchSeq) {
                    return;
                }
                handleData(data);
            }

            /**
             * 处理获取到的Agent列表数据。
             *
             * @param data 包含Agent列表的数据对象。
             */
            private void handleData(AgentListData data) {
                // A null body leaves whatever the screen showed before.
                if (data == null) {
                    return; // 如果数据为空，直接返回
                }

                List<Assistant> list = data.getList();
                if (CollectionUtils.isCollectionEmpty(list)) {
                    // 当列表为空时，显示空状态视图并发送埋点
                    mAgentListRv.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    Map<String, String> atListEmpty = new HashMap<>();
                    atListEmpty.put("ct", "at_list_empty");
                    // The char plus String concatenates, so an empty result for "abc" logs "@abc"
                    // and one for the initial empty query logs "@".
                    atListEmpty.put("ctvl", '@' + text);
                    atListEmpty.put("pds", pds);
                    Analytics.getInstance().sendClickWithParams("chat", atListEmpty);

                } else {
                    // 列表不为空时，显示列表并更新适配器
                    mAgentListRv.setVisibility(View.VISIBLE);
                    mEmptyLayout.setVisibility(View.GONE);
                    mAgentListAdapter.updateList(list);
                }
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Gives only the adapter's last item a bottom offset of mSpacing; with 12 items the view at
     * position 11 gets 40 dp and all others get 0. The adapter must already be attached when
     * offsets are computed, which initView ensures before any layout.
     */
    public static class BottomSpacingDecoration extends RecyclerView.ItemDecoration {

        private int mSpacing;

        public BottomSpacingDecoration(int spacing) {
            mSpacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // 仅最后一个条目在底部留出间距
            int position = parent.getChildAdapterPosition(view);
            if (position == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = mSpacing;
            } else {
                outRect.bottom = 0;
            }
        }
    }

    /**
     * With no intent both fields keep their defaults. Otherwise pds takes the key_pds extra as
     * given, and the switch flag falls back to false when absent.
     */
    public final void parseArguments() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        pds = intent.getStringExtra("key_pds");
        mIsAtSwitch = intent.getBooleanExtra("key_is_at_agent_switch", false);

    }
}
