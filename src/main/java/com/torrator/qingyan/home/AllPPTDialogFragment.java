/*
 * Shows a bottom-anchored dialog that lists news items decoded from a JSON string in the fragment
 * arguments. onCreate parses that string into newsData before onCreateDialog builds the window.
 * onCreateDialog then calls initView, so the list is filled only when the data has entries. The
 * dialog is cached in a field, so later onCreateDialog calls on the same retained instance reuse
 * it. onStart then replaces the window size set while building it.
 */
package com.torrator.qingyan.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.NewsData;
import com.torrator.qingyan.view.MaxHeightRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.util3.Analytics;
import app.util3.CollectionUtils;
import app.util3.JsonUtils;

import adapter.NewsAdapter;

import app.util.ScreenUtils;
import app.util.StringUtils;

public class AllPPTDialogFragment extends DialogFragment {

    /**
     * Built once. When onCreateDialog finds it already set, it returns the same dialog and only
     * reapplies the immersive flags.
     */
    public Dialog dialog;

    public MaxHeightRecyclerView recyclerView;
    /**
     * Stays null when the argument is missing or empty, and then initView leaves the list without
     * an adapter.
     */
    public NewsData newsData;

    /**
     * Needs the inflated dialog layout. With null data or an empty list it returns after the
     * lookup, so recyclerView is set but shows nothing.
     */
    public final void initView(View view) {
        recyclerView = (MaxHeightRecyclerView) view.findViewById(R.id.rv_new_data);
        if (newsData == null || CollectionUtils.isEmpty(newsData.getNewsList())) {
            return;
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        NewsAdapter adapter = new NewsAdapter((ArrayList) newsData.getNewsList(),
                getActivity());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        if (getActivity() == null) {
            dismiss();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be supplied, since getArguments() is dereferenced without a check.
        String json = getArguments().getString("key_news_data");
        if (!StringUtils.isEmptyOrNull(json)) {
            newsData = JsonUtils.fromJson(json, NewsData.class);
        }
        setCancelable(true); // 设置可以响应回退
        // Keeps newsData and the cached dialog alive across configuration changes instead of
        // rebuilding them.
        setRetainInstance(true); // 屏幕旋转时不重新创建
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.BottomDialog);
            // 全屏
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Android requires window features to be requested before setContentView further down,
            // otherwise it throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_allppt_layout,
                    null);
            ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);

            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> param = new HashMap<>();
                    param.put("ct", "news_referpage_close");
                    param.put("pdt", "news");
                    Analytics.getInstance().sendPerfWithParams(
                            "detail",
                            param
                    );
                    // Returns the same cached dialog built in onCreateDialog.
                    getDialog().dismiss();
                }
            });

            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(true); // 点击屏幕其他区域关闭
            final Window window = dialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM; // 底部
            lp.width = ScreenUtils.getScreenWidth(getActivity());
            // For example, a 2000 px tall screen gives 1760 px, but onStart later overrides this
            // height.
            lp.height = (int) (ScreenUtils.getScreenHeight(getActivity()) * 0.88f);
            lp.alpha = 1f; // 透明度
            lp.dimAmount = 0.5f; // 黑暗度
            window.setAttributes(lp);
            initView(view);

        }
        // Runs on every call, including reuse of the cached dialog, so the navigation bar is
        // hidden again each time.
        dialog.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog window = getDialog();
        if (window != null) {
            // onStart runs after onCreateDialog, so these values win: full width, and a height
            // that follows the content instead of 88% of the screen.
            WindowManager.LayoutParams params = window.getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.getWindow().setAttributes(params);
        }
    }

    public void setOnDismissListener(DismissListener listener) {

    }

    public interface DismissListener {


    }
}
