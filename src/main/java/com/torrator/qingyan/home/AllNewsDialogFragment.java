/*
 * Shows a list of news items in a bottom-sheet dialog. newInstance stores a JSON string in the
 * arguments, and onCreate parses it into NewsData when it is not empty. onCreateDialog builds and
 * caches the Dialog, and its close button logs an analytics click before dismissing. initView
 * attaches a NewsAdapter only when there are items. onStart then resizes the window to full width
 * and content height on every start.
 */
package com.torrator.qingyan.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util.StringUtils;
import app.util3.Analytics;
import app.util3.CollectionUtils;
import app.util3.JsonUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.NewsData;
import com.torrator.qingyan.view.MaxHeightRecyclerView;

import adapter.NewsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AllNewsDialogFragment extends DialogFragment
{
  public Dialog dialog;

  /**
   * Stays null when the argument is empty or missing, in which case the list gets no adapter.
   */
  public NewsData newsData;
  public MaxHeightRecyclerView recyclerView;

  public void setOnDismissListener(DismissListener dismissListener)
  {
  }

  /**
   * The string is parsed as JSON into NewsData in onCreate, not here.
   */
  public static AllNewsDialogFragment newInstance(String newsData)
  {
    AllNewsDialogFragment fragment = new AllNewsDialogFragment();
    Bundle args = new Bundle();
    args.putString("key_news_data", newsData);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    String data = bundle.getString("key_news_data");
    // An empty or null string skips parsing, so newsData stays null.
    if(!StringUtils.isEmptyOrNull(data))
      newsData = JsonUtils.fromJson(data, NewsData.class);
    setCancelable(true);
    // Retaining the instance keeps the parsed newsData across configuration changes.
    setRetainInstance(true);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
  {
    if (dialog == null)
    {
      dialog = new Dialog(getActivity(), R.style.BottomDialog);
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      LayoutInflater inflater = getActivity().getLayoutInflater();
      View view = inflater.inflate(R.layout.fragment_newsdata_layout, null);
      ImageView ivClose = view.findViewById(R.id.iv_close);
      ivClose.setOnClickListener(v -> {
        // Sends a "detail" click event with ct "news_referpage_close" and pdt "news" before
        // closing.
        Map<String,String> params=new HashMap<>();
        params.put("ct","news_referpage_close");
        params.put("pdt","news");
        Analytics.getInstance().sendClickWithParams("detail",params);
        getDialog().dismiss();
      });
      dialog.setContentView(view);
      dialog.setCanceledOnTouchOutside(true);
      Window window = dialog.getWindow();
      window.setWindowAnimations(R.style.animate_dialog);
      WindowManager.LayoutParams wlp = window.getAttributes();
      wlp.gravity = Gravity.BOTTOM;
      wlp.width = ScreenUtils.getScreenWidth(getActivity());
      // 88% of the screen height; onStart replaces this with WRAP_CONTENT.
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
  public final void initView(View view)
  {
    recyclerView = view.findViewById(R.id.rv_new_data);
    // With no data or an empty list, no layout manager or adapter is set, so the list shows
    // nothing.
    if(newsData != null && !CollectionUtils.isCollectionEmpty(newsData.getNewsList()))
    {
      LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
      mLayoutManager.setOrientation(RecyclerView.VERTICAL);
      recyclerView.setLayoutManager(mLayoutManager);
      // The raw cast requires getNewsList to return an ArrayList at runtime; any other List type
      // throws ClassCastException here.
      NewsAdapter newsAdapter = new NewsAdapter((ArrayList) newsData.getNewsList(), getActivity());
      recyclerView.setAdapter(newsAdapter);
      newsAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState)
  {
    if (getActivity() == null)
    {
      // Dismisses before calling super when no activity is attached.
      dismiss();
    }
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Clearing the cache makes the next onCreateDialog inflate a new view and adapter.
    dialog = null;
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog)
  {
    super.onDismiss(dialog);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    Dialog dialog = getDialog();
    // getDialog can be null here, so the size change is skipped in that case.
    if (dialog != null)
    {
      WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
      // These are applied on every start, so they take precedence over the sizes set in
      // onCreateDialog.
      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      dialog.getWindow().setAttributes(params);
    }
  }

  public interface DismissListener
  {
  }
}
