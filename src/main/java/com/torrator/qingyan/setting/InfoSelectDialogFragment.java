/*
 * Bottom-sheet dialog that offers a single-choice list for one profile field and reports the
 * picked value. The field title and the current value arrive as newInstance arguments, which
 * onCreate reads before the dialog is built. onCreateDialog builds the window and view once per
 * fragment view, and initView fills the list from a fixed set chosen by the title. Picking a row
 * enables the submit button and stores the choice in its tag. Submit then passes that value to the
 * listener and dismisses.
 */
package com.torrator.qingyan.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.util.ScreenUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.view.MaxHeightRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.util3.Analytics;

public class InfoSelectDialogFragment extends DialogFragment {
    private MaxHeightRecyclerView mNewsDataRecycleview;
    private OnDismissListener mOnDismissListener;
    /**
     * Its tag holds the current choice, which is read when submit is pressed.
     */
    private TextView mSubmit;
    private Dialog mDialog;
    /**
     * Current value of the field, handed to the adapter together with the list.
     */
    private String selectData;
    private String title;
    private static final String key_news_data = "key_news_data";
    private static final String key_news_data1 = "key_news_data1";

    public interface OnDismissListener {
        void onDismiss(String value);
    }

    private void initView(View view) {
        this.mNewsDataRecycleview = (MaxHeightRecyclerView) view.findViewById(R.id.rv_new_data);
        // With no title, the list gets no layout manager or adapter, and submit is never wired.
        if (!TextUtils.isEmpty(this.title)) {
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            this.mNewsDataRecycleview.setLayoutManager(manager);
            ArrayList<String> datas = new ArrayList<>();
            // The title selects the option set. A title matching none of the three yields an empty
            // list.
            if ("性别".equals(this.title)) {
                datas.clear();
                datas.add("男");
                datas.add("女");
            } else if ("年龄段".equals(this.title)) {
                datas.clear();
                datas.add("18岁以下");
                datas.add("18-25岁");
                datas.add("26-30岁");
                datas.add("31-40岁");
                datas.add("41-50岁");
                datas.add("50岁以上");
            } else if ("职业".equals(this.title)) {
                datas.clear();
                datas.add("在校学生");
                datas.add("企业上班族");
                datas.add("体制内公职人员（含医生教师）");
                datas.add("自媒体从业者");
                datas.add("全职创作者（作家画家摄影师等）");
                datas.add("自由职业者");
                datas.add("其他");
            }
            final InfoSelectDataAdapter adapter = new InfoSelectDataAdapter(getActivity(), datas, this.selectData);
            this.mNewsDataRecycleview.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Only enables and tags the submit button. Nothing is reported until submit is
            // pressed.
            adapter.setOnItemClickListener(channelEntity -> {
                mSubmit.setEnabled(true);
                mSubmit.setTag(channelEntity);
            });
            this.mSubmit.setOnClickListener(view1 -> {
                // Null if no row has been picked yet.
                String tag = (String) mSubmit.getTag();
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(tag);
                }
                // dismiss() also leads to onDismiss below, so after the chosen value the listener
                // receives an empty string.
                dismiss();
            });
        }
    }

    /**
     * param1 is the title that picks the option set; param2 is the current value.
     */
    public static InfoSelectDialogFragment newInstance(String param1, String param2) {
        InfoSelectDialogFragment fragment = new InfoSelectDialogFragment();
        Bundle args = new Bundle();
        args.putString(key_news_data, param1);
        args.putString(key_news_data1, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built once per view of this fragment. Later calls reuse it and only
        // reapply the system UI flags.
        if (this.mDialog == null) {
            this.mDialog = new Dialog(getActivity(), R.style.BottomDialog);
            // FEATURE_NO_TITLE has to be requested before setContentView.
            this.mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_infoselect_layout, null);
            ImageView closeView = (ImageView) view.findViewById(R.id.iv_close);
            TextView title = (TextView) view.findViewById(R.id.tv_info_title);
            mSubmit = (TextView) view.findViewById(R.id.tv_info_submit);
            title.setText(this.title);
            closeView.setOnClickListener(view12 -> {
                Map<String, String> statMap = new HashMap<>();
                statMap.put("ct", "news_referpage_close");
                statMap.put("pdt", "news");
                Analytics.getInstance().sendPerfWithParams("detail", statMap);
                getDialog().dismiss();
            });
            this.mDialog.setContentView(view);
            // Tapping outside closes the dialog, which reaches onDismiss and reports an empty
            // string.
            this.mDialog.setCanceledOnTouchOutside(true);
            Window window = this.mDialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.BOTTOM;
            // The dialog spans the screen at the bottom, its height follows the content, and the
            // backdrop behind it is dimmed by half.
            wlp.width = ScreenUtils.getScreenWidth(getActivity());
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            wlp.alpha = 1.0f;
            wlp.dimAmount = 0.5f;
            window.setAttributes(wlp);
            initView(view);
        }
        // Applied on every call, including when the existing dialog is reused, so the navigation
        // bar stays hidden.
        this.mDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        return this.mDialog;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is set only when the fragment is created through newInstance. Both values
        // are read here because onCreateDialog and initView use them.
        this.title = getArguments().getString(key_news_data);
        this.selectData = getArguments().getString(key_news_data1);
        setCancelable(true);
        // The fragment instance is kept across configuration changes; mDialog is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the reference makes the next onCreateDialog build a fresh dialog instead of
        // reusing one tied to the destroyed view.
        this.mDialog = null;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.mOnDismissListener = onDismissListener;
    }

    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // MATCH_PARENT replaces the screen-width value set when the dialog was built.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
        }
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.mOnDismissListener != null) {
            // Every dismissal reports an empty string here, whether it comes from the close
            // button, an outside tap or submit.
            this.mOnDismissListener.onDismiss("");
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // Dismisses if the fragment is no longer attached to an activity.
        if (getActivity() == null) {
            dismiss();
        }
        super.onActivityCreated(savedInstanceState);
    }
}
