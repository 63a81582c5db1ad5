/*
 * Turns action names and JSON payloads sent by a WebView page into native work: sharing to social
 * apps or the clipboard, opening app screens, payment and reward flows, audio playback, image and
 * PDF downloads, and calls back into the page. handleJsb picks the entry point. handleNativeCall
 * covers every action, while handleShare covers only "vip_buy" and "universalShare" for activities
 * that are not AppCompatActivity. Results return to the page through evaluateJs, which calls a
 * page-side calljs function with a URL-encoded string. Static state links the steps of each flow:
 * the last WebView seen, plus order and assistant identifiers kept in AppConfig, WebUrls and
 * RewardSuccessDialog between one server call and the next.
 */
package jsbridge;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.torrator.qingyan.VideoPlayActivity;
import com.torrator.qingyan.bean.order.AlipayInfo;
import com.torrator.qingyan.core.widget.ActivityNavigator;
import com.torrator.qingyan.core.widget.R;
import com.torrator.qingyan.core.widget.badge.RewardSuccessDialog;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.home.AgentManagerDialogFragment;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.datasource.ShareParams;
import com.torrator.qingyan.setting.SettingActivity;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import app.dialog.CustomAlertDialog;
import app.dialog.LoadingDialogManager;

import app.util3.AliAuthUtils;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.AppContext;
import common.CoroutineJob;
import app.util3.DebugUtils;
import app.util3.DownloadUtil;
import app.util3.ProviderHolder;
import app.util3.ShareUtil;
import app.util3.ToastUtils;
import app.util3.UserInfoCallback;
import app.util3.WebUrls;

import app.audio.PlaybackListener;
import app.audio.SoundManager;

import app.logging.Logger;

/**
 * Holds only static members, so it is never instantiated; all state below is shared process-wide
 * across every page that calls in.
 */
public abstract class NativeCallUtil {

  /**
   * The WebView from the most recent handleShare or handleNativeCall call; server and download
   * callbacks that finish later read it through getWebView, so their replies go to whichever page
   * called in last.
   */
  public static WebView webView;
  /**
   * Share-only dispatcher for plain activities. A null activity returns at once; "vip_buy" opens
   * the membership screen before the WebView is recorded. For "universalShare" the "type" field
   * chooses the target, and any parse or runtime error in that branch is swallowed, so the page
   * gets no reply.
   */
  public static void handleShare(String action, String json, Activity activity, WebView webView, ShareUtil.ShareCallback callback) {
    if(activity == null) {
      return;
    }
    if (TextUtils.equals("vip_buy", action)) {
      ActivityNavigator.gotoActivateMemberActivity(activity, "banner");
      return;
    }
    // Set only after the "vip_buy" early return, so that action leaves the previously stored
    // WebView in place.
    NativeCallUtil.webView = webView;
    if (TextUtils.equals(action, "universalShare")) {
      try {
        JSONObject jsonObject = new JSONObject(json);
        String type = jsonObject.optString("type");
        String mediaType = jsonObject.optString("mediaType");
        if(TextUtils.equals("moments", type)) {
          // Unlike handleNativeCall, this path checks that the target client is installed and
          // shows a toast instead of sharing when it is missing.
          boolean appInstall = DebugUtils.isWechatInstalled(AppContext.getInstance().getContext());
          if(!appInstall) {
            ToastUtils.showToastAsync("请安装微信客户端");
            return;
          }
          String shareTitle = jsonObject.optString("title");
          String shareUrl = jsonObject.optString("url");
          String shareContent = jsonObject.optString("text");
          String imageUrl = jsonObject.optString("imageUrl");
          // The boolean passed to ShareUtil is true for "moments" and false for "wechat"; that
          // flag is the only difference between the two branches.
          if(TextUtils.equals(mediaType, "image")) {
            ShareUtil.getInstance(activity).shareImageUrl(activity, imageUrl, true, callback);
          } else {
            ShareUtil.getInstance(activity).shareWebpageWith(activity, shareUrl, shareTitle, shareContent, imageUrl, true, callback);
          }
        } else if(TextUtils.equals("wechat", type)) {
          boolean appInstall = DebugUtils.isWechatInstalled(AppContext.getInstance().getContext());
          if(!appInstall) {
            ToastUtils.showToastAsync("请安装微信客户端");
            return;
          }
          String shareTitle = jsonObject.optString("title");
          String shareUrl = jsonObject.optString("url");
          String shareContent = jsonObject.optString("text");
          String imageUrl = jsonObject.optString("imageUrl");
          if(TextUtils.equals(mediaType, "image")) {
            ShareUtil.getInstance(activity).shareImageUrl(activity, imageUrl, false, callback);
          } else {
            ShareUtil.getInstance(activity).shareWebpageWith(activity, shareUrl, shareTitle, shareContent, imageUrl, false, callback);
          }
        } else if (TextUtils.equals("xiaohs", type)) {
          boolean appInstall = DebugUtils.isXhsInstalled(AppContext.getInstance().getContext());
          if (!appInstall) {
            ToastUtils.showToastAsync("请安装小红书客户端");
            return;
          }
          String shareContent = jsonObject.optString("title");
          String shareText = jsonObject.optString("text");
          // A missing "imgUrlArr" leaves the list empty rather than failing, so a "xiaohs" share
          // with neither images nor video still reaches shareXhsNote with no paths.
          JSONArray imgUrlArr = jsonObject.optJSONArray("imgUrlArr");
          ArrayList<String> paths = new ArrayList<>();
          if (imgUrlArr != null) {
            for (int i = 0; i < imgUrlArr.length(); i++) {
              paths.add(imgUrlArr.optString(i));
            }
          }
          String videoUrl = jsonObject.optString("videoUrl");
          Handler handler = new Handler(Looper.getMainLooper());
          // Runs the share on the main looper in a later message-loop pass, at least 10 ms from
          // now, rather than inside this call.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!TextUtils.isEmpty(videoUrl)) {
                // A non-empty "videoUrl" takes the video path, and the first image, or "" when
                // there are none, becomes the cover; otherwise all images are shared as a note.
                String coverUrl = paths.isEmpty() ? "" : paths.get(0);
                  ShareUtil.getInstance(activity).shareXhsVideo(shareContent, shareText, videoUrl, coverUrl, callback);
                } else {
                  ShareUtil.getInstance(activity)
                      .shareXhsNote(shareContent, shareText, paths, callback);
                }
            }
          }, 10);
        } else if (TextUtils.equals("weibo", type)) {
          boolean appInstall = DebugUtils.isWeiboInstalled(AppContext.getInstance().getContext());
          if (!appInstall) {
            ToastUtils.showToastAsync("请安装微博客户端");
            return;
          }
          String shareContent = jsonObject.optString("title");
          JSONArray imgUrlArr = jsonObject.optJSONArray("imgUrlArr");
          Log.d("CallNativeUtil", "handleFlutterJsb: " +imgUrlArr.toString());
          ArrayList<String> paths = new ArrayList<>();
          boolean containsLocalPath = false;
          for (int i = 0; i < imgUrlArr.length(); i++) {
            String path =  imgUrlArr.optString(i);
            paths.add(path);
            if(path.startsWith("/")) {
              containsLocalPath = true;
            }
          }
          // Lambdas may capture only effectively final locals, and containsLocalPath is reassigned
          // inside the loop, hence the copy.
          boolean finalContainsLocalPath = containsLocalPath;
          Handler handler = new Handler(Looper.getMainLooper());
          handler.postDelayed(() ->
                  shareWeiboMedia(finalContainsLocalPath, activity, shareContent, paths, callback),10);
        } else if(TextUtils.equals("more", type)) {
          String shareContent = jsonObject.optString("text");
          // The same text is used as subject and body, and a system chooser titled with a fixed
          // label lets the user pick any app that accepts text/plain.
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareContent);
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
          activity.startActivity(Intent.createChooser(shareIntent, "分享至"));
        } else {
          // Default for any other type: copies "url" to the clipboard, where optString yields ""
          // when the field is absent, then toasts and reports success to the callback.
          String urlStr = jsonObject.optString("url");
          ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); //获取系统剪贴板
          ClipData clipData = ClipData.newPlainText("Label", urlStr);
          cmb.setPrimaryClip(clipData);// 把数据集设置（复制）到剪贴板
          ToastUtils.showToastOnMain(activity, "复制成功");
          if(callback != null) {
            callback.onShareSuccess();
          }
        }
      } catch (Exception e) {
      }

    } else if (TextUtils.equals(action, "current_share_status")) {
    }
  }


  /**
   * Entry point that routes by activity class: AppCompatActivity instances get the full action
   * set, and any other Activity gets only the share actions. No share callback is passed on either
   * path.
   */
  public static void handleJsb(String action, String json, Activity activity, WebView webView) {
    if (activity instanceof AppCompatActivity) {
      handleNativeCall(action, json, (AppCompatActivity) activity, webView, null);
    }else {
      handleShare(action, json, activity, webView, null);
    }
  }

  /**
   * Same as handleJsb for callers that already have an AppCompatActivity.
   */
  public static void handleBridgeCall(String action, String json, AppCompatActivity activity, WebView webView) {
    handleNativeCall(action, json, activity, webView, null);
  }

  /**
   * Always uses the images-with-auth variant, whatever the paths hold; handleNativeCall's weibo
   * branch goes through here.
   */
  public static void shareWeibo(AppCompatActivity activity, String shareContent, ArrayList<String> paths, ShareUtil.ShareCallback callback) {

    ShareUtil.getInstance(activity).shareWeiboImagesWithAuth(activity, shareContent, paths, callback);
  }

  /**
   * The flag selects between the files and images upload variants; handleShare passes true when
   * any path starts with "/".
   */
  public static void shareWeiboMedia(boolean containsVideo, Activity activity, String shareContent, ArrayList<String> paths, ShareUtil.ShareCallback callback) {
    if(containsVideo) {
      ShareUtil.getInstance(activity).shareWeiboFilesWithAuth(activity, shareContent, paths, callback);
    } else {
      ShareUtil.getInstance(activity).shareWeiboImagesWithAuth(activity, shareContent, paths, callback);
    }
  }

  /**
   * Builds a "javascript:" URL that calls the page's calljs with the method name and the
   * URL-encoded params, both inside single quotes, and runs it in the given WebView. An empty
   * method returns before anything is logged or sent.
   */
  public static void evaluateJs(String method, String params, WebView webView) {
    if (TextUtils.isEmpty(method)) {
      return;
    }
    // The analytics event is sent before the WebView null check, so it is recorded even when the
    // script cannot run.
    Analytics.getInstance().sendEvent("pf", "jsb", method, "");
    try {
      // URLEncoder produces form encoding, in which a space becomes "+"; the next line turns that
      // into "%20", so "a b" becomes "a+b" and then "a%20b". Quotes are encoded as well, so they
      // cannot close the string literal. If encoding throws, params is sent unencoded.
      params = URLEncoder.encode(params, "UTF-8");
      params = params.replaceAll("\\+", "%20");
    } catch (Exception e) {
      Logger.error("CallNativeUtil failed to evaluateJavascript, because occur e:" + e);
    }
    String callJSString = "javascript:ChatglmOpenNativeBridge.calljs('" + method + "', '" + params
        + "')";
    Logger.debug("CallNativeUtil" + method + "callJs: " + callJSString);
    if (webView == null) {
      Logger.error("CallNativeUtil failed to evaluateJavascript, because occur e: webview is null");
      return;
    }
    // evaluateJavascript is asynchronous; the script's return value reaches onJsResult.
    webView.evaluateJavascript(callJSString, value -> {
      onJsResult(value);
    });
  }

  // The value returned by the script is ignored.
  public static void onJsResult(String value) {
  }


  /**
   * Opens the settings screen; failures, such as no matching activity, are only printed.
   */
  public static void openSettings(Context context) {
    try {
      Intent intent = new Intent(context, SettingActivity.class);
      // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so the
      // flag is added only in that case.
      if (!(context instanceof Activity)) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * First step of the wallet binding chain: the server returns auth info, the Alipay auth SDK runs
   * with it, and on a parsed result with "success" true the chain continues to bindAlipayAccount
   * and then bindAiWallet. A null info or empty auth string ends the chain silently.
   */
  public static void startAlipayAuth(Activity activity) {
    AMServer.getAlipayLoginAuth(new AMRetrofitCallback() {
      public void onInfo(AlipayInfo info) {
        if (info != null && !TextUtils.isEmpty(info.getAuth_info())) {
          AliAuthUtils.startAuth(activity, info.getAuth_info(), new AliAuthUtils.AuthCallback() {
            @Override
            public void onSuccess(Map result) {
              // A map without a non-null "result" entry counts as failure and shows a toast. Parse
              // errors after that point are swallowed with no message.
              if (result != null && result.containsKey("result") && result.get("result") != null) {
                try {
                  JSONObject jsonObject = AuthResultParser.parse((String) result.get("result"));
                  if (jsonObject.optBoolean("success")) {
                    bindAlipayAccount(activity, jsonObject);
                  }
                } catch (Exception e) {
                }
              } else {
                ToastUtils.showToastAsync("支付宝授权失败");
              }
            }

            @Override
            public void onFailure(String message) {
              ToastUtils.showToastAsync(message);
            }
          });
        }
      }

      // Server-side failure shows the server's message; the code is not used.
      @Override
      public void failed(int code, String msg) {
        ToastUtils.showToastAsync(msg);
      }

      // The result is cast to AlipayInfo, so the server call must deliver that type.
      @Override
      public void success(Object result) {
        onInfo((AlipayInfo) result);
      }
    });
  }

  /**
   * Thin alias for openRewardUrl; the reward dialogs call it when the user confirms.
   */
  public static void startRewardFlow(Activity activity, String assistant_id) {
    openRewardUrl(activity, assistant_id);
  }

  /**
   * Sends the auth code, and the "target_id" field as "state", to the wallet-sign endpoint while a
   * loading dialog is shown. On success it stores the sign order number and opens the bind URL.
   */
  public static void bindAiWallet(Activity activity, JSONObject jsonObject) {
    LoadingDialogManager.getInstance().show(activity.getFragmentManager(), "开通中");
    JSONObject params = new JSONObject();
    try {
      // JSONObject.get throws when a key is missing, which skips the remaining puts; the request
      // is still sent with whatever was added.
      params.put("auth_code", jsonObject.get("auth_code"));
      params.put("state", jsonObject.get("target_id"));
    } catch (JSONException ignored) {
    }
    AMServer.aiWalletSign(params.toString(), new AMRetrofitCallback() {
      public void onInfo(AlipayInfo info) {
        // The dialog is dismissed in both success and failure callbacks, so it never outlives the
        // request.
        LoadingDialogManager.getInstance().dismiss();
        try {
          // Kept in AppConfig because checkWalletSignStatus reads it later to query the result, so
          // this call must have succeeded first. Any exception here, including from a null info,
          // skips the URL open without a message.
          AppConfig.getInstance().signOrderNo = info.getSign_order_no();
          AliAuthUtils.openAlipayUrl(activity, info.getBind_url());
        } catch (Exception ignored) {
        }
      }

      @Override
      public void failed(int code, String msg) {
        LoadingDialogManager.getInstance().dismiss();
        ToastUtils.showToastAsync(msg);
      }

      @Override
      public void success(Object result) {
        onInfo((AlipayInfo) result);
      }
    });
  }

  /**
   * Alias used after a successful auth result; the parsed auth JSON must contain "auth_code" and
   * "target_id" for the sign request to carry both.
   */
  public static void bindAlipayAccount(Activity activity, JSONObject jsonObject) {
    bindAiWallet(activity, jsonObject);
  }

  /**
   * Alias for startAlipayAuth, called from the "ai_wallet_sign" confirmation button.
   */
  public static void startAlipayLogin(Activity activity) {
    startAlipayAuth(activity);
  }

  /**
   * Asks the server for a trade URL for the assistant and opens it in the browser. A loading
   * dialog covers the request and is dismissed on either outcome.
   */
  public static void openRewardUrl(Activity activity, String assistant_id) {
    LoadingDialogManager.getInstance().show(activity.getFragmentManager(), "跳转中");
    JSONObject params = new JSONObject();
    try {
      params.put("assistant_id", assistant_id);
    } catch (JSONException ignored) {
    }
    AMServer.aiReWardUrl(params.toString(), new AMRetrofitCallback() {
      public void onInfo(AlipayInfo info) {
        LoadingDialogManager.getInstance().dismiss();
        if (info != null && !TextUtils.isEmpty(info.getTrade_url())) {
          // Stored statically so checkRewardStatus can later query this trade; a null info or
          // empty trade URL leaves the previous number untouched.
          RewardSuccessDialog.tradeOrderNumber = info.getTrade_order_number();
          AliAuthUtils.openUrlInBrowser(activity, info.getTrade_url());
        }
      }

      @Override
      public void failed(int code, String msg) {
        LoadingDialogManager.getInstance().dismiss();
        ToastUtils.showToastAsync(msg);
      }

      @Override
      public void success(Object result) {
        onInfo((AlipayInfo) result);
      }
    });
  }

  /**
   * Queries the stored trade order and reacts by status: 5 logs an analytics event and shows the
   * success dialog, 1 shows an in-progress toast, and any other value shows a failure toast. A
   * null info or a failed request shows nothing.
   */
  public static void checkRewardStatus(AppCompatActivity activity) {
    // The shared AliAuthUtils flag is reset before the query is sent.
    AliAuthUtils.jumpResult = 0;
    JSONObject params = new JSONObject();
    try {
      // Relies on openRewardUrl having stored the number earlier; otherwise whatever value the
      // static field holds is sent.
      params.put("trade_order_number", RewardSuccessDialog.tradeOrderNumber);
    } catch (JSONException ignored) {
    }
    AMServer.aiReWardStatus(params.toString(), new AMRetrofitCallback() {
      public void onInfo(AlipayInfo info) {
        if (info != null) {
          if (info.getStatus() == 5) {
            HashMap<String, String> eventMap = new HashMap<>();
            eventMap.put("ct", "glms_paywindow_done");
            eventMap.put("asid", WebUrls.rewardAssistantId); //智能体ID
            Analytics.getInstance().sendPageViewWithParams("glms", eventMap);
            // showNow commits synchronously, so it must run where fragment transactions are
            // allowed for this activity.
            RewardSuccessDialog.newInstance().showNow(activity.getSupportFragmentManager(), "reward");
          } else if (info.getStatus() == 1) {
            ToastUtils.showToastAsync("赞赏进行中");
          } else {
            ToastUtils.showToastAsync("赞赏失败");
          }
        }
      }

      @Override
      public void failed(int code, String msg) {
      }

      @Override
      public void success(Object result) {
        onInfo((AlipayInfo) result);
      }
    });
  }

  /**
   * Queries the sign order saved by bindAiWallet; any non-null response tells the page
   * "ai_wallet_bind_notify" with an empty message, whatever the status fields hold.
   */
  public static void checkWalletSignStatus(AppCompatActivity activity) {
    AliAuthUtils.jumpResult = 0;
    JSONObject params = new JSONObject();
    try {
      params.put("sign_order_no", AppConfig.getInstance().signOrderNo);
    } catch (JSONException ignored) {
    }
    AMServer.aiReWardSignStatus(params.toString(), new AMRetrofitCallback() {
      public void onInfo(AlipayInfo info) {
        if (info != null) {
          // Uses the stored WebView, not one passed in, because no WebView parameter exists here.
          callJs("ai_wallet_bind_notify", "", getWebView());
        }
      }

      @Override
      public void failed(int code, String msg) {
      }

      @Override
      public void success(Object result) {
        onInfo((AlipayInfo) result);
      }
    });
  }

  /**
   * Opens the video screen with "video_url" and "audio_url", which are empty when absent; parse
   * and launch errors are swallowed.
   */
  public static void playVideo(String json, AppCompatActivity activity) {
    try {
      JSONObject jsonObject = new JSONObject(json);
      String videoPlayUrl = jsonObject.optString("video_url");
      String audioPlayUrl = jsonObject.optString("audio_url");
      Intent intent = new Intent(activity, VideoPlayActivity.class);
      intent.putExtra("param_video_url", videoPlayUrl);
      intent.putExtra("param_audio_url", audioPlayUrl);
      // Started through reflection
      Context.class.getMethod("startActivity", Intent.class).invoke(activity, intent);
    } catch(Exception ignored){

    }
  }

  /**
   * Main dispatcher: a null activity is ignored, "vip_buy" opens membership, and the switch
   * handles every other action. Unknown actions do nothing. Each JSON-reading case parses its own
   * copy of the payload.
   */
  public static void handleNativeCall(String action, String json, AppCompatActivity activity, WebView webView, ShareUtil.ShareCallback callback) {
    if(activity == null) {
      return;
    }
    // Recorded before any action runs, so async callbacks started below reach this page through
    // getWebView.
    NativeCallUtil.webView = webView;
    if (TextUtils.equals("vip_buy", action)) {
      ActivityNavigator.gotoActivateMemberActivity(activity, "banner");
      return;
    }
    // Switching on a String calls action.hashCode(), so action must be non-null from here on.
    switch(action) {
    case "universalShare":
      try {
        JSONObject jsonObject = new JSONObject(json);
        String type = jsonObject.optString("type");
        String mediaType = jsonObject.optString("mediaType");
        // Unlike handleShare, no branch here checks whether the target client is installed;
        // ShareUtil gets the request directly.
        if(TextUtils.equals("moments", type)) {
          String shareTitle = jsonObject.optString("title");
          String shareUrl = jsonObject.optString("url");
          String shareContent = jsonObject.optString("text");
          String imageUrl = jsonObject.optString("imageUrl");
          if(TextUtils.equals(mediaType, "image")) {
            ShareUtil.getInstance(activity).shareImageUrl(activity, imageUrl, true, callback);
          } else {
            ShareUtil.getInstance(activity).shareWebpageWith(activity, shareUrl, shareTitle, shareContent, imageUrl, true, callback);
          }
        } else if(TextUtils.equals("wechat", type)) {
          String shareTitle = jsonObject.optString("title");
          String shareUrl = jsonObject.optString("url");
          String shareContent = jsonObject.optString("text");
          String imageUrl = jsonObject.optString("imageUrl");
          if(TextUtils.equals(mediaType, "image")) {
            ShareUtil.getInstance(activity).shareImageUrl(activity, imageUrl, false, callback);
          } else {
            ShareUtil.getInstance(activity).shareWebpageWith(activity, shareUrl, shareTitle, shareContent, imageUrl, false, callback);
          }
        } else if (TextUtils.equals("xiaohs", type)) {
          String title = jsonObject.optString("title");
          String text = jsonObject.optString("text");
          // Same "xiaohs" handling as in handleShare, with each entry and the chosen path logged.
          JSONArray imgUrlBase64Arr = jsonObject.optJSONArray("imgUrlArr");
          Log.d(
              "ClawChatShare",
              "handleJsb xiaohs payload title="
                  + title
                  + ", text="
                  + text
                  + ", imgCount="
                  + (imgUrlBase64Arr == null ? 0 : imgUrlBase64Arr.length())
                  + ", videoUrl="
                  + jsonObject.optString("videoUrl"));
          ArrayList<String> imgPaths = new ArrayList<>();
          if (imgUrlBase64Arr != null) {
            for (int i = 0; i < imgUrlBase64Arr.length(); i++) {
              String path = imgUrlBase64Arr.optString(i);
              Log.d("ClawChatShare", "handleJsb xiaohs img[" + i + "]=" + path);
              imgPaths.add(path);
            }
          }
          String videoUrl = jsonObject.optString("videoUrl");
          Handler handler = new Handler(Looper.getMainLooper());
          long delayMillis = 10;
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!TextUtils.isEmpty(videoUrl)) {
                // The first image serves as the video cover, or "" when there are no images.
                String coverUrl = imgPaths.isEmpty() ? "" : imgPaths.get(0);
                Log.d("ClawChatShare",
                    "handleJsb xiaohs share video cover=" + coverUrl
                        + ", videoUrl=" + videoUrl);
                ShareUtil.getInstance(activity).shareXhsVideo(title, text, videoUrl, coverUrl, callback);
              } else {
                Log.d("ClawChatShare", "handleJsb xiaohs share textImg paths=" + imgPaths.size());
                ShareUtil.getInstance(activity).shareXhsNote(title, text, imgPaths, callback);
              }
            }
          }, delayMillis);
        }else if (TextUtils.equals("weibo", type)) {
          String title = jsonObject.optString("title");
          JSONArray imgUrlBase64Arr = jsonObject.optJSONArray("imgUrlArr");
          Log.d(
              "ClawChatShare",
              "handleJsb weibo payload title="
                  + title
                  + ", imgCount="
                  + (imgUrlBase64Arr == null ? 0 : imgUrlBase64Arr.length()));
          ArrayList<String> imgUrlArr = new ArrayList<>();
          if (imgUrlBase64Arr != null) {
            for (int i = 0; i < imgUrlBase64Arr.length(); i++) {
              String path = imgUrlBase64Arr.optString(i);
              Log.d("ClawChatShare", "handleJsb weibo img[" + i + "]=" + path);
              imgUrlArr.add(path);
            }
          }
          Handler handler = new Handler(Looper.getMainLooper());
          long delayMillis = 10;
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // Always the images variant, regardless of whether entries are local paths.
              shareWeibo(activity, title, imgUrlArr, callback);
            }
          }, delayMillis);
        } else if(TextUtils.equals("more", type)) {
          String shareContent = jsonObject.optString("text");
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareContent);
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
          activity.startActivity(Intent.createChooser(shareIntent, "分享至"));
        } else {
          // getString throws when "url" is absent; that JSONException is caught below, so nothing
          // is copied and neither the toast nor the callback fires.
          String urlStr = jsonObject.getString("url");
          ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); //获取系统剪贴板
          ClipData clipData = ClipData.newPlainText("Label", urlStr);
          cmb.setPrimaryClip(clipData);// 把数据集设置（复制）到剪贴板
          ToastUtils.showToastOnMain(activity, "复制成功");
          if(callback != null) {
            callback.onShareSuccess();
          }
        }
      } catch (JSONException e) {
      }
      break;
    case "openPayGoods":
      try {
        // The "from" value goes to the membership screen, along with a fixed extra argument.
        JSONObject jsonObject = new JSONObject(json);
        String from = jsonObject.optString("from");
        ActivityNavigator.gotoActivateMemberActivity(activity, from, 100);
      } catch (Exception e) {
        Logger.exception("CallNativeUtil openPayGoods failed", e);
      }
      break;
    case "score_buy":
      try {
        // Navigates by class name string, so a renamed or removed class surfaces only as the
        // logged exception.
        ActivityNavigator.navigateToActivity(activity, "com.torrator.qingyan.pay.MyScoreDetailActivity", null);
      } catch (Exception e) {
        Logger.exception("CallNativeUtil score_buy failed", e);
      }
      break;
    case "open_pay_plans":
      try {
        JSONObject jsonObject = new JSONObject(json);
        // Reads "tabselect" and "source", so the field names differ from openPayGoods's "from".
        String tabSelected = jsonObject.optString("tabselect");
        String from = jsonObject.optString("source");
        ActivityNavigator.gotoActivateMemberActivity(activity,from,tabSelected);
      } catch (Exception e) {
        Logger.exception("CallNativeUtil open_plans failed", e);
      }
      break;
    // Refreshes user info through the registered provider; when none is registered the action does
    // nothing.
    case "updateUserInfo":
      UserInfoCallback provider = ProviderHolder.getProvider();
      if(provider != null) {
        provider.getUserInfo();
      }
      break;
    case "open_share_panel":
      try {
        JSONObject jsonObject = new JSONObject(json);
        String thumbUrl = jsonObject.optString("imageUrl");
        String mediaType = jsonObject.optString("mediaType");
        // Only "img", "ppt" and "image" open the panel; any other mediaType does nothing. Status
        // "16" goes with image types and "20" with "ppt".
        if(TextUtils.equals("img", mediaType)
          || TextUtils.equals("ppt",mediaType)
          || TextUtils.equals("image",mediaType)) {
          ShareParams params = new ShareParams();
          // "img" uses a fixed pds label, while "image" reads pds from the payload with "" as
          // default.
          if(TextUtils.equals("img", mediaType)) {
            params.setImageUr(thumbUrl);
            params.setStatus("16");
            params.setPds("海报");
          }
          if(TextUtils.equals("image",mediaType)){
            String pds = jsonObject.optString("pds","");
            params.setImageUr(thumbUrl);
            params.setStatus("16");
            params.setPds(pds);
          } else if(TextUtils.equals("ppt",mediaType)){
            params.setImageUr(thumbUrl);
            String title = jsonObject.optString("title");
            String shareContent = jsonObject.optString("text");
            String momentContent = jsonObject.optString("momentContent");
            String coverUrl = jsonObject.optString("url");
            String pds = jsonObject.optString("pds","");
            String coverImageUrl = jsonObject.optString("coverUrl","");
            params.setStatus("20");
            params.setText(shareContent);
            params.setTitle(title);
            // Replaces the thumbUrl set above with the "url" field, so for "ppt" the "imageUrl"
            // field ends up unused; "coverUrl" is stored separately as the cover.
            params.setImageUr(coverUrl);
            params.setMomentContent(momentContent);
            params.setPds(pds);
            params.setCoverUrl(coverImageUrl);
          }
          // Shown through reflection
          AgentManagerDialogFragment.class
              .getMethod("showShareFragment", FragmentManager.class, ShareParams.class)
              .invoke(null, activity.getSupportFragmentManager(), params);
        }
      } catch (Exception ignored) {
      }
      break;
    case "web_base_open_with_browser":
      try {
        JSONObject jsonObject = new JSONObject(json);
        String jumpUrl = jsonObject.optString("jump_url");
        // The browsable category restricts matches to activities that accept browser links.
        // Errors, such as no matching app or a bad URL, are swallowed.
        Intent scheme = new Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl));
        scheme.addCategory(Intent.CATEGORY_BROWSABLE);
        scheme.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(scheme);
      } catch (Exception ignored) {
      }
      break;
    case "go_to_personal_center":
      openSettings(activity);
      break;
    case "video_fullscreen":
      playVideo(json, activity);
      break;
    case "web_base_goto_appstore":
      // Uses the application context and this app's own package name.
      CoroutineJob.INSTANCE.openAppStore(AppContext.getInstance().getContext(), AppContext.getInstance().getContext().getPackageName());
      break;
    case "save_ppt_image":
      saveAndShareImage(json, activity);
      break;
    // A missing or unparsable payload leaves assistant_id as "" for the analytics events. When
    // AppConfig says the intro dialog should show, the user must confirm before auth starts;
    // otherwise auth starts at once.
    case "ai_wallet_sign":
      String assistant_id = "";
      try {
        JSONObject jsonObject = new JSONObject(json);
        assistant_id = jsonObject.optString("assistant_id");
      } catch (JSONException e) {
      }
      CustomAlertDialog builder = new CustomAlertDialog(activity).build();
      if (AppConfig.getInstance().needShowWalletSignDialog()) {
        // A copy, because the click listener below can only capture an effectively final local and
        // assistant_id is reassigned.
        String assistantId = assistant_id;
        builder.reset().setTitle("开启赞赏能力")
            .setAppreciationMessage(activity)
            .setPositiveButton("立即开通赞赏",
                R.color.phone_code_resend,
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    startAlipayLogin(activity);
                    HashMap<String, String> eventMap = new HashMap<>();
                    eventMap.put("ct", "glms_create_pay_first_cl");
                    eventMap.put("asid", assistantId); //智能体ID
                    Analytics.getInstance().sendClickWithParams("glms", eventMap);
                  }
                })
            .setNegativeButton("取消", R.color.dialog_cancel, null)
            .show();
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("ct", "glms_create_pay_first_pv");
        eventMap.put("asid", assistant_id); //智能体ID
        Analytics.getInstance().sendPageViewWithParams("glms", eventMap);
      } else {
        startAlipayAuth(activity);
      }
      break;
    // Stores the assistant's name, avatar and id in WebUrls for later screens and for
    // checkRewardStatus's event. It then shows the first-time or the repeat dialog; they differ
    // only in message text and event names.
    case "ai_wallet_reward":
      try {
        JSONObject jsonObject = new JSONObject(json);
        String assistantId = jsonObject.optString("assistant_id");
        String assistant_name = jsonObject.optString("assistant_name");
        String assistant_avatar = jsonObject.optString("assistant_avatar");
        String pds = jsonObject.optString("pds");
        CustomAlertDialog rewardDialog = new CustomAlertDialog(activity).build();
        WebUrls.rewardAssistantName = assistant_name;
        WebUrls.rewardAssistantAvatar = assistant_avatar;
        WebUrls.rewardAssistantId = assistantId;
        if (AppConfig.getInstance().isFirstReward()) {
          rewardDialog.reset().setTitle("赞赏智能体创作者")
              .setRewardMessage(activity)
              .setPositiveButton("同意并赞赏",
                  R.color.phone_code_resend,
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      startRewardFlow(activity, assistantId);
                      // The first-time flag is cleared only on confirm, so cancelling keeps the
                      // first-time dialog for the next reward.
                      AppConfig.getInstance().setFirstReward(false);
                      HashMap<String, String> eventMap = new HashMap<>();
                      eventMap.put("ct", "glms_paywindow_firstshow_cl");
                      eventMap.put("pds", pds);
                      eventMap.put("asid", assistantId);
                      Analytics.getInstance().sendClickWithParams("glms", eventMap);
                    }
                  }).setNegativeButton("取消", R.color.dialog_cancel, null).show();
          HashMap<String, String> eventMap = new HashMap<>();
          eventMap.put("ct", "glms_paywindow_firstshow_pv");
          eventMap.put("pds", pds);
          eventMap.put("asid", assistantId); //智能体ID
          Analytics.getInstance().sendPageViewWithParams("glms", eventMap);
        } else {
          rewardDialog.reset().setTitle("赞赏智能体创作者")
              .setMessage("谢谢你的喜爱，可以通过支付宝赞赏来激励创作者哦～")
              .setPositiveButton("立即赞赏",
                  R.color.phone_code_resend,
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      startRewardFlow(activity, assistantId);
                      AppConfig.getInstance().setFirstReward(false);
                      HashMap<String, String> eventMap = new HashMap<>();
                      eventMap.put("ct", "glms_paywindow_show_cl");
                      eventMap.put("pds", pds);
                      eventMap.put("asid", assistantId); //智能体ID
                      Analytics.getInstance().sendClickWithParams("glms", eventMap);
                    }
                  }).setNegativeButton("取消", R.color.dialog_cancel, null).show();

          HashMap<String, String> eventMap = new HashMap<>();
          eventMap.put("ct", "glms_paywindow_show_pv");
          eventMap.put("pds", pds);
          eventMap.put("asid", assistantId); //智能体ID
          Analytics.getInstance().sendPageViewWithParams("glms", eventMap);
        }
      } catch (Exception ignored) {
      }
      break;
    case "play_online_audio":
      try {
        JSONObject jsonObject = new JSONObject(json);
        String url = jsonObject.optString("url");
        // Uses return rather than break; the effect is the same, since nothing follows the switch.
        if (TextUtils.isEmpty(url)) {
          return;
        }
        // The listener is set before play so the prepared event is not missed. Prepared sends "0"
        // and completion sends "1" to the WebView passed into this call, not the static one.
        SoundManager.getSharedManager().ensurePlayer().setOnCompletionListener(new PlaybackListener() {
          @Override public void onPrepared(MediaPlayer mp) {
            callJs("play_online_audio_state_notify", "0", webView);
          }

          @Override public void onCompletion(MediaPlayer mp) {
            callJs("play_online_audio_state_notify", "1", webView);
          }
        });
        SoundManager.getSharedManager().play(url);
      } catch (JSONException e) {
        Logger.errorWithTag("CallNativeUtil", "failed to play_online_audio", e);
      }
      break;

    case "stop_online_audio":
      // Stops the shared player; it needs no payload.
      SoundManager.getSharedManager().stop();
      break;
    case "save_image":
      try {
        JSONObject jsonObject = new JSONObject(json);
        String url = jsonObject.optString("imageUrl");
        // The download callback replies with the code through the stored WebView. A JSON error
        // instead replies "0" right away to the WebView passed in.
        DownloadUtil.downloadImageToGallery(url, new DownloadUtil.DownloadCallback() {
          @Override
          public void onResult(String code, Uri uri) {
            callJs("appImageResult", code, getWebView());
          }
        });

      } catch (JSONException e) {
        evaluateJs("appImageResult", "0", webView);
      }
      break;
      // Both this action and "promotional_spend" run exportPdf on the UI thread, so they behave
      // the same.
      case "export_pdf":
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            exportPdf(json, activity, webView);
          }
        });
        break;
    case "promotional_spend":
      activity.runOnUiThread(new Runnable() {
        @Override public void run() {
          exportPdf(json, activity, webView);
        }
      });
      break;
    }
  }

  /**
   * Returns the WebView stored by the most recent dispatch call, or null if none has happened.
   */
  public static WebView getWebView() {
    return webView;
  }

  /**
   * Alias for savePdfFile.
   */
  public static void exportPdf(String json, AppCompatActivity activity, WebView webView) {
    savePdfFile(json, activity, webView);
  }

  /**
   * Downloads the image, then opens a share chooser with the returned URI; the result code is not
   * checked, and a JSON error does nothing.
   */
  public static void saveAndShareImage(String json, AppCompatActivity activity) {
    try {
      JSONObject jsonObject = new JSONObject(json);
      String url = jsonObject.optString("imageUrl");
      DownloadUtil.downloadImageQuietly(url, new DownloadUtil.DownloadCallback() {
        @Override
        public void onResult(String code, Uri uri) {
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("image/*");//设置分享内容的类型
          shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
          // Lets the receiving app read the content URI without holding storage permission of its
          // own.
          shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          //创建分享的Dialog
          if(activity != null) {
            activity.startActivity(Intent.createChooser(shareIntent, "分享图片"));
          }
        }
      });
    } catch (JSONException e) {
    }
  }

  /**
   * Below API 29 both read and write storage permissions are required; from API 29 on the method
   * returns true without checking.
   */
  public static boolean hasStoragePermission(Context context) {
    String[] permissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE};
    if(Build.VERSION.SDK_INT < 29) {
      return EasyPermissions.hasPermissions(context,permissions);
    } else {
      return true;
    }
  }

  /**
   * Downloads "fileUrl" under a safe file name when storage access is available and hands the
   * result to onPdfExported. Otherwise it shows an explanation dialog and requests the
   * permissions, and the download does not run in this call.
   */
  public static void savePdfFile(final String json, AppCompatActivity activity, WebView webView) {
    try {
      JSONObject jsonObject = new JSONObject(json);
      final String pdfUrl = jsonObject.optString("fileUrl");
      String id = jsonObject.optString("id");
      // Strips any directory part, so "a/b/report.pdf" becomes "report.pdf".
      String fileName = fileNameOnly(jsonObject.optString("fileName", ""));
      boolean hasPermission = hasStoragePermission(activity);
      // An empty name falls back to "pdf_" plus the current epoch milliseconds plus ".pdf".
      String fileNameStr = fileName.isEmpty() ? "pdf_"+System.currentTimeMillis()+".pdf" : fileName;
      if(hasPermission) {
        DownloadUtil.downloadPdf(pdfUrl, fileNameStr, id, (fileOnPath, fileUri) -> {
          onPdfExported(id, webView, pdfUrl, activity, fileOnPath, fileUri);
        });
      } else {
          String permissionInfoTitle = "媒体权限使用说明";
          String permissionInfoContent = "请授权相册权限，以便将图片保存至相册";
          String permissionInfoTag = "tag_write_storage_permission_info";
          String[] permissions = {
              Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.WRITE_EXTERNAL_STORAGE};

          PermissionsDescriptionDialogFragment.showInManager(activity.getSupportFragmentManager(),
                  permissionInfoTitle, permissionInfoContent, permissionInfoTag);

          // The permission result returns to the activity under this request code, and this class
          // does not resume the download from there.
          int permissionRequest = 1004;
          EasyPermissions.requestPermissions(
                  new PermissionRequest.Builder(activity, permissionRequest, permissions)
                          .setRationale("请授权相册权限，以便将图片保存至相册")
                          .setTheme(R.style.PermissionRationTheme_AlertDialog)
                          .build());

        }
    } catch(Exception e){
      Logger.error("CallNativeUtil failed to save pdf, e:" + e.getMessage());
    }
  }

  /**
   * Returns the last path segment of name; a segment of "." or ".." becomes "" so the caller uses
   * its default name. For example "dir/.." yields "" and "x/y.pdf" yields "y.pdf".
   */
  private static String fileNameOnly(String name) {
    String base = new File(name).getName();
    return (".".equals(base) || "..".equals(base)) ? "" : base;
  }

  /**
   * Tells the page that export finished with {"id": id} before anything else, even when no file
   * URI came back. Only then does it offer a share chooser for the file.
   */
  public static void onPdfExported(String id, WebView webView, String pdfUrl, AppCompatActivity activity, String fileOnPath, Uri fileUri) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("id", id);
      evaluateJs("export_pdf_finish", jsonObject.toString(), webView);
      if (fileUri == null) {
        return;
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      String mimeType = DownloadUtil.getMimeType(pdfUrl);
      // DownloadUtil may report the generic binary type; that case is labelled application/pdf so
      // PDF-aware apps appear in the chooser.
      shareIntent.setType("application/octet-stream".equals(mimeType) ? "application/pdf" : mimeType);
      shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if(activity != null) {
        activity.startActivity(Intent.createChooser(shareIntent, "分享PDF"));
      }
    } catch (Exception e) {
      Logger.errorWithTag("CallNativeUtil","construct export pdf params error", e);
    }
  }


  /**
   * Alias for evaluateJs, used by the async callbacks above.
   */
  public static void callJs(String jsMethod, String message, WebView webView) {
    evaluateJs(jsMethod, message, webView);
  }
}
