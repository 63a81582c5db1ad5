/*
 * Shows the same searchable agent list as a bottom dialog hosted by a DialogFragment.
 * onCreateDialog builds the Dialog, sizes it to the full screen width and 88% of the screen
 * height, and runs initView. initView wires search, keyboard handling and the list, then starts an
 * empty search. searchAgents numbers each request so that only the newest response switches
 * between the list and the empty view. mDialog caches the built dialog and onDismiss clears it,
 * while setRetainInstance keeps the fragment object across configuration changes. Close and item
 * taps only dismiss the dialog.
 */
package com.torrator.qingyan.home.quaderio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.AgentListData;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.OnlineAgentListDataSource;

import java.util.List;

import app.util3.CollectionUtils;

import app.logging.Logger;

public class AgentListDialogFragment extends DialogFragment {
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
     * Number of the newest search; responses that captured an older number are ignored.
     */
    private int mSearchSeq = 0;

    /**
     * 底部菜单Dialog
     */
    private Dialog mDialog;




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without a host activity the fragment dismisses itself, yet super.onActivityCreated still
        // runs afterwards.
        if (getActivity() == null) {
            dismiss();
        }
        super.onActivityCreated(savedInstanceState);
    }

    private void initView(final View view) {
        mCloseIv = (ImageView) view.findViewById(R.id.iv_close);
        mCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the close listener that stays in effect, because it replaces the one set
                // in onCreateDialog.
                dismiss();
            }
        });
        mDeleteIv = (ImageView) view.findViewById(R.id.iv_delete);
        mDeleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchEt.setText("");
            }
        });
        mSearchEt = (EditText) view.findViewById(R.id.et_search);
        mSearchEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // On focus, the host activity's window, not the dialog's, is switched to
                    // SOFT_INPUT_ADJUST_NOTHING before the keyboard is shown. This keeps the
                    // activity layout from being resized or panned by the IME; the dialog window
                    // got the same mode in onCreateDialog.
                    Window window = getActivity().getWindow();
                    if (window != null) {
                        WindowManager.LayoutParams attributes = window.getAttributes();
                        if (attributes != null) {
                            attributes.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                            window.setAttributes(attributes);
                        }
                    }
                    ViewCompat.getWindowInsetsController(mSearchEt).show(WindowInsetsCompat.Type.ime());
                } else {
                    ViewCompat.getWindowInsetsController(mSearchEt).hide(WindowInsetsCompat.Type.ime());
                }
            }
        });
        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.d("AgentListDialogFragment  onEditorAction called. actionId:" + actionId);
                // Only the search key is consumed. It drops focus, hides the keyboard and repeats
                // the search for the current text.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    Logger.d("AgentListDialogFragment  onEditorAction called. actionId:");
                    mSearchEt.clearFocus();
                    ViewCompat.getWindowInsetsController(mSearchEt).hide(WindowInsetsCompat.Type.ime());
                    searchAgents(mSearchEt.getText().toString());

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
                Logger.d("AgentListDialogFragment afterTextChanged, s:" + s);
                String text = s.toString();
                // Each edit toggles the clear button and starts a new search. Unlike
                // AgentListActivity, there is no length limit here, so every query goes to the
                // server.
                mDeleteIv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                searchAgents(text);
            }
        });
        mAgentListRv = (RecyclerView) view.findViewById(R.id.rv_agent_list);
        mEmptyLayout = (LinearLayout) view.findViewById(R.id.ll_agent_list_empty);
        mEmptyLayout.setVisibility(View.GONE);
        mEmptyIv = (ImageView) view.findViewById(R.id.iv_agent_list_empty);
        mEmptyTv = (TextView) view.findViewById(R.id.tv_agent_list_empty);

        LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mAgentListRv.setLayoutManager(llm);
        mAgentListAdapter = new AgentListAdapter();
        mAgentListAdapter.setOnItemClickListener(new AgentListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Assistant assistant) {
                // Any tap dismisses the dialog first; the null check comes after, so even a null
                // entry closes it.
                dismiss();
                if (assistant == null) {
                    return;
                }
            }

        });
        mAgentListRv.setAdapter(mAgentListAdapter);
        mAgentListRv.setItemAnimator(null);
        // Touches on the list drop focus and hide the keyboard; returning false keeps scrolling
        // and item clicks working.
        mAgentListRv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSearchEt.clearFocus();
                ViewCompat.getWindowInsetsController(mSearchEt).hide(WindowInsetsCompat.Type.ime());
                return false;
            }
        });

        // Loads the unfiltered list as soon as the views are wired, which happens while the dialog
        // is being built.
        searchAgents("");

    }

    public void searchAgents(String input) {


        // Each call increments and captures the sequence, and both callbacks compare it before
        // touching views. Typing "ab" sends "a" as seq 1 and "ab" as seq 2, and a late reply for
        // "a" is dropped.
        final int seq = ++mSearchSeq;
        OnlineAgentListDataSource.INSTANCE.getRemoteAgentListData(input, 40, new AMRetrofitCallback<AgentListData>() {
            @Override
            public void failed(int code, String msg) {
                if (seq != mSearchSeq) {
                    return;
                }
                // Only a failure of the newest request swaps the list for the empty layout.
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
                // A null body leaves the current list or empty state untouched.
                if (data == null) {
                    return; // 如果数据为空，直接返回
                }

                List<Assistant> list = data.getList();
                // Same empty-state switch as the activity, but no analytics event is logged here.
                if (CollectionUtils.isCollectionEmpty(list)) {
                    // 当列表为空时，显示空状态视图
                    mAgentListRv.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(View.VISIBLE);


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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the back key cancel the dialog; setCanceledOnTouchOutside in onCreateDialog adds
        // outside taps.
        setCancelable(true);

        //确保在屏幕旋转或其他Configuration改变后，Fragment能够保持用户数据而不会被重置。
        setRetainInstance(true);
    }


    /**
     * Inflated layout of the current dialog, replaced on each build and passed to initView.
     */
    View mContentView;

    /**
     * The immersive flags after the build block are reapplied on every call, whether the dialog
     * was just built or reused from mDialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {//此处需要对dialog进行非空判断，避免多次创建dialog




        // Building and initView run once per dialog. A dismissed dialog is dropped in onDismiss
        // and built again here.
        if (mDialog == null) {
            mDialog = new Dialog(getActivity(), R.style.BottomDialog);
            // FLAG_FULLSCREEN hides the status bar over the dialog window, and ADJUST_NOTHING
            // stops the IME from resizing it. requestWindowFeature must come before setContentView
            // below, or the window throws.
            mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_agent_list_dialog, null);

            ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);
            // Replaced by the listener initView sets on the same view, which calls the fragment's
            // dismiss instead of the dialog's.
            ivClose.setOnClickListener(v -> getDialog().dismiss());

            mDialog.setContentView(view);


            // An outside tap cancels the dialog and reaches onDismiss, which clears mDialog.
            mDialog.setCanceledOnTouchOutside(true);

            Window window = mDialog.getWindow();
            // 设置显示动画
            window.setWindowAnimations(R.style.animate_dialog);
            // Anchors the window to the bottom at full screen width and 88% of screen height (2400
            // px gives 2112 px), fully opaque, dimming what is behind it by half.
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = ScreenUtils.getScreenWidth(getActivity());
            params.height = (int) (ScreenUtils.getScreenHeight(this.getActivity()) * 0.88F);
            params.alpha = 1.0f;
            params.dimAmount = 0.5F;
            window.setAttributes(params);
            int height = ScreenUtils.getScreenHeight(this.getActivity());
            int width = getContext().getResources().getDimensionPixelSize(R.dimen.dp_335);

            // initView looks up every widget inside this layout, so it must run after inflation;
            // it also fires the first search.
            this.mContentView = view;
            initView(this.mContentView);
        }
        // Hides the navigation bar in sticky immersive mode, so a swipe from the edge shows it
        // only briefly.
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        mDialog.getWindow().getDecorView().setSystemUiVisibility(flags);
        return mDialog;
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The identity check forgets only the cached dialog. The next onCreateDialog then inflates
        // a new layout and reruns initView, which starts a new empty search.
        if (dialog == mDialog) {
            mDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }




    public interface AgentDismissListener {
    }

    public void setOnAgentSelectedListener(AgentSelectedListener listener) {
    }



    public interface AgentSelectedListener {
    }

    public void setOnDismissListener(AgentDismissListener listener) {
    }


}
