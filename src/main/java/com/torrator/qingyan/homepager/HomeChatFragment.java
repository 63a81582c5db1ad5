/*
 * Hosts the home chat page. On view creation it builds a fixed assistant request as JSON and, when
 * the network is up, fills it with assistant details. It then hands the request to a service
 * chosen by the router action, and that service places a HomeFragment in this fragment's child
 * manager. Assistant details come from AppConfig's cached home assistant when one is stored,
 * otherwise from AssistantDataSource, and a failed fetch still opens the page with the unfilled
 * JSON. While resumed, it forwards EventBus events to that HomeFragment and opens or closes a
 * VoiceFragment over the same container, keeping isVoiceOpen in step.
 */
package com.torrator.qingyan.homepager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.voice.VoiceEvent;

import com.torrator.qingyan.LoginSuccessEvent;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.AssistantDataSource;
import com.torrator.qingyan.voice.VoiceFragment;

import app.quaderio.QuadeRioConfiguration;
import app.quaderio.QuadeRioServiceFactory;

import app.util.NetworkUtils;
import app.util3.OpenVideoEvent;
import app.voice.SoftKeyboardListener;
import app.util3.WindowUtils;
import app.util3.AppConfig;
import app.util3.JsonUtils;
import app.util3.Analytics;

import com.torrator.qingyan.ChatEvent;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeChatFragment extends Fragment
{
  /**
   * The trailing space keeps logged messages readable as "HomeChatFragment <text>".
   */
  private String logTag = "HomeChatFragment ";
  private View rootView;
  /**
   * Assigned only in navigateToQuadeRio, so it stays null until an assistant page has been shown;
   * the event forwarders below check it first and drop the event while it is null.
   */
  private HomeFragment homeFragment;
  /**
   * Child fragment manager, assigned in onActivityCreated; the voice open and close transactions
   * depend on it being set by then.
   */
  private FragmentManager fragmentManager;
  /**
   * Recreated on every voice open; the previous instance is removed in the same transaction.
   */
  private VoiceFragment voiceFragment;
  private FrameLayout contentLayout;
  // 标记语音输入界面是不是在打开状态
  private boolean isVoiceOpen;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Logger.info(logTag + "onCreateView: ");
    rootView = inflater.inflate(R.layout.fragment_chat_pager, container, false);
    this.contentLayout = rootView.findViewById(R.id.fl_content_cp);
    // 首页键盘监听
    SoftKeyboardListener.attach(getActivity(), new SoftKeyboardListener.KeyboardChangeListener()
    {
      @Override
      public void onKeyboardHidden(int keyboardHeight)
      {
        Logger.info(logTag + "keyBoardHide: " + keyboardHeight);
        updateVoiceContext();
        adjustForKeyboard(-2);
      }

      @Override
      public void onKeyboardShown(int keyboardHeight)
      {
        Logger.info(logTag + "keyBoardShow: " + keyboardHeight);
        updateVoiceContext();
        adjustForKeyboard(-3);
      }
    });
    // 检测权限
    ensureRecordPermission();
    // Fixed values for the home assistant request; the key is "assistant_" followed by the same id
    // stored under assistant_id, which handleAssistantJson reads back.
    String from = "toptab_chat";
    String modelVersion = "GLM-4";
    String creatorId = "65940acff94777010aa6b796";
    String pageType = "xiaozhi";
    String key = "assistant_" + creatorId;
    JSONObject json = new JSONObject();
    try
    {
      json.put("key", key);
      json.put("page_type", pageType);
      json.put("botFrom", from);
      json.put("model_version", modelVersion);
      json.put("assistant_id", creatorId);
    }
    catch (Exception ignored)
    {
    }
    // Without a network nothing is requested and the container stays empty until gotoPage calls
    // handleAssistantJson.
    if (NetworkUtils.isNetworkAvailable(getContext()))
    {
      handleAssistantJson(json.toString());
    }
    return rootView;
  }

  /**
   * 检查录音权限，已授权时记录下来。
   */
  public boolean ensureRecordPermission()
  {
    // Returns false when the permission is missing without asking for it; the AppConfig flag is
    // only set to true here, never cleared.
    boolean isGranted = true;
    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED)
    {
      AppConfig.getInstance().setRecordAudioGranted(true);
    }
    else
    {
      isGranted = false;
    }
    return isGranted;
  }

  /**
   * 处理agent信息
   */
  public void handleAssistantJson(String json)
  {
    // A null or empty request is ignored.
    if (TextUtils.isEmpty(json))
    {
      return;
    }
    try
    {
      JSONObject guideJson = new JSONObject(json);
      String assistantId = guideJson.optString("assistant_id", "");
      String from = guideJson.optString("navigate_from", "");
      // The cached assistant is used whatever assistant_id the request names; in that case
      // assistantId only feeds the key built in openAssistantChat.
      if (!TextUtils.isEmpty(AppConfig.getInstance().getHomeAssistant()))
      {
        openAssistantChat(JsonUtils.fromJson(
                AppConfig.getInstance().getHomeAssistant(),
                Assistant.class),
            assistantId, guideJson, json);
      }
      else
      {
        // On failure the original JSON is still sent to the details page, so the page opens
        // without assistant fields; on success the result is cast to Assistant.
        AssistantDataSource.INSTANCE.getAssistant(assistantId, new AMRetrofitCallback()
        {
          public void onAssistantLoaded(Assistant assistant)
          {
            openAssistantChat(assistant, assistantId, guideJson, json);
          }

          @Override
          public void failed(int httpCode, String message)
          {
            openBotDetails(json);
          }

          @Override
          public void success(Object result)
          {
            onAssistantLoaded((Assistant)result);
          }
        });
      }
    }
    catch (JSONException ignored)
    {
    }
  }

  /**
   * Writes the assistant fields into guideJson and opens the page with the merged JSON, replacing
   * botFrom with "index_glms". For example, assistant_id "abc" gives key "assistant_abc". If any
   * put fails, it falls back to the caller's original string.
   */
  private void openAssistantChat(Assistant assistant, String assistantId, JSONObject guideJson, String json)
  {
    String key = "assistant_" + assistantId;
    String modelVersion = "GLM-4";
    String title = assistant.getName();
    String nickName = assistant.getUser_nickname();
    String name = assistant.getName();
    String botFrom = "index_glms";
    try
    {
      guideJson.put("avatar", assistant.getAvatar());
      guideJson.put("key", key);
      guideJson.put("model_version", modelVersion);
      guideJson.put("title", title);
      guideJson.put("name", name);
      guideJson.put("user_nickname", nickName);
      guideJson.put("botFrom", botFrom);
      guideJson.put("assistant_info", assistant.toJSON());
      guideJson.put("description", assistant.getDescription());
      openBotDetails(guideJson.toString());
    }
    catch (JSONException e)
    {
      openBotDetails(json);
    }
  }

  private void openBotDetails(String json)
  {
    // Wraps the JSON with fixed route names; navigateToQuadeRio uses the configuration's message
    // as the service action.
    QuadeRioConfiguration navigation = new QuadeRioConfiguration("bot_details_xiaozhi", "router_from_index_page_to_detail_to_bot_entry_click",
        json);
    navigateToQuadeRio(navigation);
  }

  public void navigateToQuadeRio(QuadeRioConfiguration navigation)
  {
    String action = navigation.getMessage();
    Logger.info(logTag + " navigateToQuadeRio called. action:" + action +
        ", from:" + navigation.getRouterFrom() +
        ", extras:" + navigation.getExtras());
    if (TextUtils.isEmpty(action))
    {
      Logger.error(logTag + " failed to enter any bot details page, because action is empty.");
      return;
    }
    // A detached fragment is only reported to analytics; execution continues and is stopped by the
    // null context check below.
    if (!isAdded())
    {
      Analytics.getInstance().sendPerf("homepage", "chat_pager_fragment_not_attached");
    }
    Context context = getContext();
    if (context == null)
    {
      return;
    }
    String childFragmentTag = "home_chat";
    // The returned HomeFragment becomes the target of all later events, keyboard states and voice
    // mode changes; it is placed under the tag "home_chat".
    homeFragment = QuadeRioServiceFactory.createService(action).showAgent(getChildFragmentManager(),
        childFragmentTag, navigation);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // onActivityCreated runs after onCreateView, so navigation during onCreateView uses
    // getChildFragmentManager directly instead of this field.
    fragmentManager = getChildFragmentManager();
  }

  /**
   * 关闭语音输入界面
   */
  public final void closeVoiceInput()
  {
    // 如果本来语音输入界面是关闭的，直接忽略就行了
    if (!isVoiceOpen || voiceFragment == null)
    {
      return;
    }
    WindowUtils.hideKeyboard(getContext(), getActivity());
    // 关闭语音
    voiceFragment.setTransparentBackground();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    int animation = R.anim.comment_down_animation;
    // The same animation is given for enter and exit; only the exit plays, because this
    // transaction only hides.
    transaction.setCustomAnimations(animation, animation);
    transaction.hide(voiceFragment);
    homeFragment.setVoiceMode(false);
    // commitAllowingStateLoss lets the close go through even after the activity state has been
    // saved, where commit would throw.
    transaction.commitAllowingStateLoss();
    // The voice fragment is kept hidden in the container until the next open removes it.
    isVoiceOpen = false;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onHistoryEvent(HistoryEvent event)
  {
    if (homeFragment == null)
    {
      return;
    }
    // Forwards a clone, not the posted instance.
    homeFragment.onHistoryEvent(event.clone());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMoonEvent(LoginSuccessEvent event)
  {
    String from = event.getMessage();
    if (TextUtils.isEmpty(from))
    {
      return;
    }
    if (homeFragment == null)
    {
      return;
    }
    // Login events coming from voice input are dropped here; handleLoginSuccess does not apply
    // this filter.
    if (from.equals("search_from_voice_input"))
    {
      return;
    }
    // 再转发给HomeFragment 具体的处理自行处理
    homeFragment.onMoonEvent(event.clone());
  }

  /**
   * Sticky, so a video event posted while this fragment was unregistered is delivered when
   * onResume registers it.
   */
  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onOpenVideoEvent(OpenVideoEvent event)
  {
    if (homeFragment == null)
    {
      return;
    }
    homeFragment.onOpenVideoEvent(event);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Registration follows onResume and onPause, so non-sticky events posted while paused never
    // reach the home page.
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    EventBus.getDefault().register(this);
  }

  /**
   * Not an EventBus subscriber; HomePagerTwoFragment calls it directly, and unlike the subscriber
   * above it forwards voice-input logins too.
   */
  public void handleLoginSuccess(LoginSuccessEvent event)
  {
    String from = event.getMessage();
    if (TextUtils.isEmpty(from))
    {
      return;
    }
    if (homeFragment == null)
    {
      return;
    }
    homeFragment.onMoonEvent(event.clone());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMoonEvent(ChatEvent event)
  {
    if (homeFragment == null)
    {
      return;
    }
    homeFragment.onMoonEvent(event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  @SuppressLint("ResourceType")
  public void onMoonEvent(VoiceEvent event)
  {
    // The event name picks the action; names other than the two handled below are ignored.
    String from = event.getEventName();
    if (TextUtils.isEmpty(from))
    {
      return;
    }
    // 关闭语音输入界面
    if (from.equals("close_voice_input_view"))
    {
      // The showing flag is cleared even when no voice view was open, because closeVoiceInput
      // returns early in that case.
      AppConfig.getInstance().setVoiceInputShowing(false);
      closeVoiceInput();
    }
    else if (from.equals("open_start_voice_input_view"))
    {
      // Opening needs a home page; without one the event is ignored and no flag changes.
      if (homeFragment == null)
      {
        return;
      }
      AppConfig.getInstance().setVoiceInputShowing(true);
      // 获取上下文
      String context = event.getPayload();
      // 标记语音输入界面已打开
      isVoiceOpen = true;
      // 隐藏键盘
      WindowUtils.hideKeyboard(getContext(), getActivity());
      // 打开voice界面
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      if (voiceFragment != null)
      {
        // Removing the old instance in the same transaction keeps a single "voice" fragment in the
        // container.
        transaction.remove(voiceFragment);
      }
      voiceFragment =
          VoiceFragment.newInstance(context);
      transaction.add(R.id.fl_content_cp, voiceFragment, "voice");
      transaction.show(homeFragment);
      transaction.show(voiceFragment);
      transaction.commit();
      homeFragment.setVoiceMode(true);
      voiceFragment.showVoiceInput();
      // Posted to this thread's looper, so start_voice_listen is sent after the current event
      // handling and after the transaction has been queued.
      new Handler().post(() -> postStartVoiceListen());
    }
  }

  /**
   * 发送启动语音监听事件。
   */
  public static void postStartVoiceListen()
  {
    // Every VoiceEvent subscriber receives this, including this fragment's own VoiceEvent handler,
    // which ignores that name.
    EventBus.getDefault().post(new VoiceEvent("start_voice_listen"));
  }

  /**
   * 把键盘状态值转给首页
   *
   * @param keyboardState 键盘收起时为 -2，弹出时为 -3
   */
  public void adjustForKeyboard(int keyboardState)
  {
    // Does nothing before a home page exists.
    if (homeFragment != null)
    {
      homeFragment.onKeyboardStateChanged(keyboardState);
    }
  }

  /**
   * 语音输入界面打开时，把首页的底部高度同步给语音界面
   */
  private void updateVoiceContext()
  {
    if (homeFragment == null || voiceFragment == null || !isVoiceOpen)
    {
      return;
    }
    // The home page's view height becomes the voice view's height, so the voice input lines up
    // with it after a keyboard change.
    int paddingBottom = homeFragment.getViewHeight();
    voiceFragment.setViewHeight(paddingBottom);
  }

  public void hideHomeFragment()
  {
    if (homeFragment != null)
    {
      // Calls the HomeFragment's lifecycle method directly, outside its fragment manager, so the
      // fragment's lifecycle state does not change.
      homeFragment.onPause();
    }
  }

  public void resumeHomeFragment()
  {
    if (homeFragment != null)
    {
      homeFragment.onResume();
    }
  }

}
