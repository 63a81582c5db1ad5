/*
 * Shows a full-screen promotional pop-up that records where it was opened from and reports a page
 * view tagged with that source. onCreate makes the window draw edge to edge, inflates the layout,
 * reads the source from the launch intent, wires the two buttons and then sends the view event, so
 * the source is known before any tag is built. The go button sends a click event and opens a web
 * container activity in the main app with the schedule URL when that activity can be resolved. For
 * the "4o" source it also broadcasts a local finish action, and the pop-up then closes itself.
 */
package com.torrator.qingyan.core.widget.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrator.qingyan.core.widget.R;

import java.util.HashMap;
import java.util.Map;

import app.util3.WebUrls;
import app.util3.Analytics;

import app.logging.Logger;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FestivalActivity extends Activity {

  /**
   * Raw launch source. It stays "" when there is no intent and becomes null when the intent lacks
   * "param_from"; TextUtils.equals then makes every isFrom check false, so getSourceTag returns
   * "".
   */
  public String fromSource = "";

  public TextView gotoButton;

  public ImageView closeButton;

  /**
   * Returns after only a log line when the caller is null, destroyed or finishing. Any exception
   * from starting is caught and logged, so the caller never learns whether the pop-up opened.
   */
  public static void startFestivalActivity(Activity activity, String fromSource) {
    if (activity == null) {
      Logger.d("FestivalActivity", "failed to startFestivalActivity, origin context is null.");
      return;
    }
    try {
      if (activity.isDestroyed() || activity.isFinishing()) {
        Logger.d("FestivalActivity", "failed to startFestivalActivity, origin activity is destroyed or finishing.");
        return;
      }
      final Intent intent = new Intent(activity, FestivalActivity.class);
      intent.putExtra("param_from", fromSource);
      activity.startActivity(intent);
    } catch (Exception e) {
      Logger.e("FestivalActivity", "failed to startFestivalActivity .", e);
    }
  }

  /**
   * Checks run in a fixed order and map raw sources to analytics tags. For example "qingying"
   * gives "video" and "ai_drawing" gives "ai_draw"; any other value, or null, gives "".
   */
  public final String getSourceTag() {
    if (isFrom4o()) {
      return "4o";
    } else if (isFromVideo()) {
      return "video";
    } else if (isFromAgent()) {
      return "agent";
    } else if (isFromAiDraw()) {
      return "ai_draw";
    }
    return "";
  }

  /**
   * Must run after setContentView, because both views are looked up in the inflated layout.
   */
  public final void bindViews() {
    gotoButton = findViewById(R.id.tv_goto);
    closeButton = findViewById(R.id.iv_close);

    gotoButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        final Map<String, String> params = new HashMap<>();

        // 4o / video / agent / ai_draw
        String extra = getSourceTag() ;
        // When the tag is empty the "extra" key is left out rather than sent blank.
        if (!TextUtils.isEmpty(extra)) {
          params.put("extra", extra);
        }

        params.put("ct", "sf_activity_pop_up_click");
        Analytics.getInstance().sendClickWithParams("activity", params);

        final String festivalUrl = WebUrls.festivitiesScheduleUrl();
        final Intent intent = new Intent();
        // The container is addressed by an explicit package and class name, so this works only
        // when that component is installed.
        intent.setComponent(
            new ComponentName("com.torrator.qingyan", "com.torrator.qingyan.FullScreenWebViewContainerActivity"));
        intent.putExtra("url", festivalUrl);
        // Resolving first keeps startActivity from throwing ActivityNotFoundException. If nothing
        // resolves, only a log line is written and the pop-up still closes.
        boolean canResolved = intent.resolveActivity(getPackageManager()) != null;
        if (canResolved) {
          startActivity(intent);
        } else {
          Logger.d("FestivalActivity", " failed to goto FullScreenWebViewContainerActivity, url:" + festivalUrl);
        }

        // Only a "4o" source sends this local broadcast, and it is sent after the web page has
        // been started.
        if (isFrom4o()) {
          Intent finish4oIntent = new Intent("com.torrator.qingyan.call.ACTION_FINISH_4O");
          LocalBroadcastManager.getInstance(FestivalActivity.this).sendBroadcast(finish4oIntent);
        }

        // Runs on every go tap, whether or not the web page could be opened.
        finish();
      }
    });
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
  }

  public final boolean isFrom4o() {
    return TextUtils.equals(fromSource, "4o");
  }

  public final boolean isFromAgent() {
    return TextUtils.equals(fromSource, "agent");
  }

  public final boolean isFromAiDraw() {
    return TextUtils.equals(fromSource, "ai_drawing");
  }

  public final boolean isFromVideo() {
    return TextUtils.equals(fromSource, "qingying");
  }

  public final void readFromIntent() {
    final Intent intent = getIntent();
    if (intent == null) {
      return;
    }
    // getStringExtra returns null when the extra is missing, which replaces the "" default.
    fromSource = intent.getStringExtra("param_from");
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Window window = getWindow();
    // Lets the content lay out behind the status and navigation bars; the flags below hide
    // navigation and make both bars transparent.
    window.setFlags(
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

    final int visibilityFlags =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    window.getDecorView().setSystemUiVisibility(visibilityFlags);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);

    setContentView(R.layout.view_featival_layout);

    // Must come before bindViews and the page-view event, because both read fromSource through
    // getSourceTag.
    readFromIntent();
    bindViews();

    final Map<String, String> params = new HashMap<>();
    // 4o / video / agent / ai_draw
    String extra = getSourceTag();
    if (!TextUtils.isEmpty(extra)) {
      params.put("extra", extra);
    }
    params.put("ct", "sf_activity_pop_up_view");
    Analytics.getInstance().sendPageViewWithParams("activity", params);
  }
}
