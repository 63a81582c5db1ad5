/*
 * Presents the agents the user can keep in a bottom-sheet dialog, with a route to the membership
 * page. initView drops null and expired entries from the serialized ClawAgentData and hands the
 * rest to ClawAgentAdapter. The keep button posts the selected agent's id through
 * AMServer.keepClawAgent. On success the listener gets onClawSelected; on success or failure the
 * dialog dismisses. The close icon, back press and outside touch report onCancel to the listener.
 * The keep button's colours follow dark mode and are refreshed on configuration change.
 */
package com.torrator.qingyan.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util3.CollectionUtils;
import app.util3.ThemeUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.pay.ActivateMemberActivity;
import com.torrator.qingyan.view.MaxHeightRecyclerView;

import adapter.ClawAgentAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ClawAgentDialogFragment extends DialogFragment
{
  /**
   * Non-null from the first onCreateDialog until onDestroyView; it decides whether onCreateDialog
   * builds again.
   */
  public Dialog dialog;
  public MaxHeightRecyclerView recyclerView;
  public ClawAgentAdapter adapter;
  /**
   * May be null; each call site checks it before use.
   */
  public OnClawSelectedListener listener;
  /**
   * Assigned in initView, so updateButtonTheme is only safe to call after initView has run.
   */
  public Button keepButton;

  /**
   * 选择智能体的监听
   */
  public interface OnClawSelectedListener {
    void onClawSelected(ClawAgentData.ClawData claw);
    void onCancel();
  }

  /**
   * 创建实例
   */
  public static ClawAgentDialogFragment newInstance(ClawAgentData clawData) {
    ClawAgentDialogFragment fragment = new ClawAgentDialogFragment();
    Bundle args = new Bundle();
    // The data must be Serializable, and initView reads it back under the same key.
    args.putSerializable("claw_data", clawData);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setCancelable(true);
    // The instance is retained. The cached dialog is dropped when the view is destroyed, so
    // onCreateDialog builds a new one for the current activity.
    setRetainInstance(true);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    if (dialog == null) {
      dialog = new Dialog(getActivity(), R.style.BottomDialog);
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      LayoutInflater inflater = getActivity().getLayoutInflater();
      View view = inflater.inflate(R.layout.fragment_claw_agent_dialog, null);
      ImageView ivClose = view.findViewById(R.id.iv_close);
      // Overwritten by initView, called below, with a listener that also reports onCancel.
      ivClose.setOnClickListener(v -> dismiss());
      dialog.setContentView(view);
      dialog.setCanceledOnTouchOutside(true);
      Window window = dialog.getWindow();
      window.setWindowAnimations(R.style.animate_dialog);
      WindowManager.LayoutParams wlp = window.getAttributes();
      wlp.gravity = Gravity.BOTTOM;
      wlp.width = ScreenUtils.getScreenWidth(getActivity());
      // 88% of the screen height; onStart replaces this with WRAP_CONTENT on every start.
      wlp.height = (int) (ScreenUtils.getScreenHeight(getActivity()) * 0.88f);
      wlp.alpha = 1;
      wlp.dimAmount = 0.5f;
      window.setAttributes(wlp);
      initView(view);
    }
    // Reapplied on every call, not only when the dialog is first built.
    dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    return dialog;
  }

  /**
   * init view
   */
  public final void initView(View view) {
    recyclerView = view.findViewById(R.id.rv_claw_list);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    mLayoutManager.setOrientation(RecyclerView.VERTICAL);
    recyclerView.setLayoutManager(mLayoutManager);
    adapter = new ClawAgentAdapter();
    recyclerView.setAdapter(adapter);
    keepButton = view.findViewById(R.id.btn_keep);
    // Nothing happens when the adapter has no selected item.
    view.findViewById(R.id.btn_keep).setOnClickListener(v -> {
      ClawAgentData.ClawData selectedClaw = adapter.getSelectedItem();
      if (selectedClaw != null) {
        keepAgent(selectedClaw);
      }
    });

    // Leaves for the membership page and dismisses without calling the listener; dismiss does not
    // trigger onCancel.
    view.findViewById(R.id.btn_upgrade_svip).setOnClickListener(v -> {
      openVipPage();
      dismiss();
    });

    view.findViewById(R.id.iv_close).setOnClickListener(v -> {
      // dismiss does not go through onCancel, so the listener hears the cancel once, from here.
      if (listener != null) listener.onCancel();
      dismiss();
    });
    // 初始化数据
    Bundle args = getArguments();
    // Without arguments the adapter keeps its initial list.
    if (args != null) {
      ClawAgentData clawData = (ClawAgentData) args.getSerializable("claw_data");
      if (clawData != null && !CollectionUtils.isCollectionEmpty(clawData.list)) {
        List<ClawAgentData.ClawData> filteredList = new ArrayList<>();
        for (ClawAgentData.ClawData item : clawData.list) {
          if (item == null || item.is_expired) continue; // 过滤无效项
          filteredList.add(item);
        }
        // Example: [A, null, B with is_expired true] becomes [A].
        adapter.updateList(filteredList);
      } else {
        adapter.updateList(new ArrayList<>());
      }
    }
    // Runs last, once keepButton has been assigned above.
    updateButtonTheme();
  }

  /**
   * 适配主题
   */
  public final void updateButtonTheme() {
    if(ThemeUtils.isDarkMode(getActivity())) {
      keepButton.setBackgroundResource(R.drawable.bg_btn_keep_ta_dark);
      // #1A2029 keep btn text color in dark mode
      keepButton.setTextColor(Color.parseColor("#1A2029"));
    } else {
      keepButton.setBackgroundResource(R.drawable.bg_btn_keep_ta);
      // Light mode uses white text on the light background drawable.
      keepButton.setTextColor(Color.parseColor("#ffffff"));
    }
  }

  /**
   * open vip page
   */
  public final void openVipPage() {
    // The string passed along identifies this entry point to the membership page.
    ActivateMemberActivity.gotoActivateMemberActivity(getActivity(), "vip_claws_final_pay");
  }

  /**
   * keep agent 保持智能体
   */
  public final void keepAgent(final ClawAgentData.ClawData claw) {
    JSONObject jsonObject = new JSONObject();
    try {
      // The request body is {"agent_id": id}; a put failure leaves it as {}.
      jsonObject.put("agent_id", claw.id);
    } catch (Exception e) {
    }
    AMServer.keepClawAgent(jsonObject.toString(), new AMRetrofitCallback() {
      @Override
      public void failed(int errorCode, String errorMsg) {
        // On failure the dialog closes without notifying the listener.
        dismiss();
      }

      @Override
      public void success(Object data) {
        if (listener != null) {
          listener.onClawSelected(claw);
        }
        // Dismissed after the listener, so the callback runs while the fragment is still attached.
        dismiss();
      }
    });
  }

  /**
   * set listener
   */
  public void setOnClawSelectedListener(OnClawSelectedListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCancel(@NonNull DialogInterface dialogInterface) {
    super.onCancel(dialogInterface);
    // Back press or an outside touch lands here, since the dialog is cancelable and cancels on
    // outside touch.
    if (listener != null) listener.onCancel();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    dialog = null;
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    if (dialog != null) {
      WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
      // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, which override the sizes set in onCreateDialog.
      params.width = -1;
      params.height = -2;
      dialog.getWindow().setAttributes((WindowManager.LayoutParams)params);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-colours the keep button when the system switches between light and dark mode.
    updateButtonTheme();
  }
}
