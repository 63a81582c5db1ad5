/*
 * Container page whose child manager holds a HomeChatFragment under fg_home_two_fragemt. Outside
 * calls to open an assistant, deliver a login, or hide and show the chat are looked up and relayed
 * to that child. Each call is skipped when the container is detached or being removed, or when the
 * child is absent. On creation it sizes the title bar to the status bar and tints it with colours
 * received as fragment results from the activity.
 */
package com.torrator.qingyan.homepager;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.torrator.qingyan.LoginSuccessEvent;
import com.torrator.qingyan.R;

import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;

import app.util.ScreenUtils;

public class HomePagerTwoFragment extends Fragment implements View.OnClickListener
{
  private String logTag = "HomePagerTwoFragment ";
  private View contentView;
  private View titleView;
  private RelativeLayout mainLayout;
  private List items = new ArrayList<>();
  private Handler homeState = new Handler(Looper.getMainLooper());

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.d(logTag, "onCreateView: ");
    try
    {
      // A failed inflate leaves contentView null; initView then returns at once and null is
      // returned as the view.
      contentView = inflater.inflate(R.layout.fragment_home_two_pager, container, false);
    }
    catch (Exception e)
    {
      Log.e(logTag, "onCreateView: failed to inflate layout", e);
    }
    initView(contentView);
    // Tied to the view lifecycle, so the listener is dropped when the view is destroyed. The
    // bundle's status_color string, such as "#FFFFFF", is parsed by Color.parseColor; a missing or
    // bad value throws and is swallowed, leaving the colour as it was.
    requireActivity().getSupportFragmentManager().setFragmentResultListener("show_status_bar_mask", getViewLifecycleOwner(), (key, bundle) ->
    {
      try
      {
        String statusBarMask = bundle.getString("status_color");
        Log.d(logTag, "show_status_bar_mask: 监听回调" + statusBarMask);
        titleView.setBackgroundColor(Color.parseColor(statusBarMask));
      }
      catch (Exception e)
      {
      }
    });
    return contentView;
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  public final void initView(View view)
  {
    if (view == null)
    {
      return;
    }
    titleView = view.findViewById(R.id.view_title);
    mainLayout = view.findViewById(R.id.main_content);
    // API 29 以上，标题栏高度设为状态栏高度加 5
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
    {
      // Because the test is strictly greater than Q (29), only API 30 and above reach this branch.
      // The cast requires view_title to sit directly in a RelativeLayout.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
      int statusHeight = ScreenUtils.getStatusBarHeight(getActivity());
      // For example, a status bar height of 72 gives a title height of 77.
      params.height = statusHeight + 5;
      // 重新设置布局参数
      titleView.setLayoutParams(params);
    }
    else
    {
      // 更低的版本设置 fitsSystemWindows
      mainLayout.setFitsSystemWindows(true);
    }
  }

  public void gotoPage(String action)
  {
    if (isDetached() || isRemoving())
    {
      Logger.warn(logTag, "failed to gotoPage, because current container fragment " +
          "isDetached or isRemoving. ");
      return;
    }
    // The cast assumes the child under that id is a HomeChatFragment.
    HomeChatFragment fragment =
        (HomeChatFragment)getChildFragmentManager().findFragmentById(R.id.fg_home_two_fragemt);
    if (fragment == null)
    {
      return;
    }
    // The action is the assistant request JSON parsed by handleAssistantJson; empty or malformed
    // text opens nothing.
    fragment.handleAssistantJson(action);
  }

  public void onMoonEvent(LoginSuccessEvent event)
  {
    String from = event.getMessage();
    if (TextUtils.isEmpty(from))
    {
      return;
    }
    if (isDetached() || isRemoving())
    {
      Logger.warn(logTag, "failed to onChatMoonEvent, because current container fragment " +
          "isDetached or isRemoving. ");
      return;
    }
    HomeChatFragment fragment =
        (HomeChatFragment)getChildFragmentManager().findFragmentById(R.id.fg_home_two_fragemt);
    if (fragment == null)
    {
      return;
    }
    // handleLoginSuccess forwards the clone without the voice-input filter used by the chat page's
    // own subscriber.
    fragment.handleLoginSuccess(event.clone());
  }

  /**
   * 隐藏聊天主页
   **/
  public void hideChat()
  {
    if (isDetached() || isRemoving())
    {
      Logger.warn(logTag, "failed to hide, because current container fragment " +
          "isDetached or isRemoving. ");
      return;
    }
    HomeChatFragment fragment =
        (HomeChatFragment)getChildFragmentManager().findFragmentById(R.id.fg_home_two_fragemt);
    if (fragment == null)
    {
      return;
    }
    // Only the inner HomeFragment's pause code runs; this container and the chat fragment keep
    // their state.
    fragment.hideHomeFragment();
  }

  public void showChat()
  {
    if (isDetached() || isRemoving())
    {
      Logger.warn(logTag, "failed to show, because current container fragment " +
          "isDetached or isRemoving. ");
      return;
    }
    HomeChatFragment fragment =
        (HomeChatFragment)getChildFragmentManager().findFragmentById(R.id.fg_home_two_fragemt);
    if (fragment == null)
    {
      return;
    }
    fragment.resumeHomeFragment();
  }

  @Override
  public void onClick(View v)
  {
  }
}
