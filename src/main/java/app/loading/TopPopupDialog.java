/*
 * Shows one notification item in a dialog pinned to the top of the screen. The dialog is not modal
 * and cannot take focus, so the activity beneath keeps its touches and input. It slides and fades
 * in when it starts, and slides back out after four seconds, on an upward swipe or after a tap.
 * The constructor inflates the view and works out the hidden offset that both animations share. It
 * also fills in the title, subtitle and icon by event type and logs a page view. A tap goes
 * through handleItemClick, which logs a click and then opens one of several targets: a score page,
 * a community screen, a Flutter route, a chat-history conversation or an agent screen. Each route
 * reached through reflection logs its failure and falls back to the next option.
 */
package app.loading;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ScreenUtils;

import com.torrator.qingyan.bean.NotificationData;
import com.torrator.qingyan.core.widget.ActivityNavigator;
import com.torrator.qingyan.core.widget.R;
import com.torrator.qingyan.flutter.HomeFlutterFragment;
import com.torrator.qingyan.history.FlutterPageRoute;
import com.torrator.qingyan.history.HistoryConversationNavigator;
import com.torrator.qingyan.history.MainChatHistoryRoute;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.Analytics;
import app.util3.ActivityStateHelper;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.ThemeUtils;

/**
 * 顶部弹出窗口
 */
public class TopPopupDialog extends Dialog {

    /**
     * Root view of the popup, inflated in initView. Both animations act on it, so onStart and
     * animateOut need initView to have run, and the constructor runs it only for a non-null item.
     */
    public View popupView;
    /**
     * Negative Y translation that places the popup fully above its resting spot: the measured
     * height plus 30 dp. For example, a 200 px view with dpToPx(30) returning 90 gives -290.
     */
    public int hiddenOffsetY;

    public TopPopupDialog(final Activity activity, NotificationData.TaskItem item) {
        super(activity, R.style.dialog);
        if (item != null) {
            initView(activity, item);
        }
    }

    /**
     * Must run before show(). It sets the content view, the window placement and the hidden
     * starting state that onStart animates from.
     */
    public final void initView(Activity activity, NotificationData.TaskItem item) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        popupView = inflater.inflate(R.layout.view_top_popup, null);
        setContentView(popupView);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.TOP;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // With TOP gravity, y is an offset down from the top edge.
            lp.y = ScreenUtils.dpToPx(20); 
            // Not touch-modal lets touches outside the popup reach the activity; not focusable
            // leaves key input and the keyboard with that activity.
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setAttributes(lp);
            // Back presses and outside touches cannot close the popup. It leaves only through the
            // timer, a swipe or a tap.
            setCanceledOnTouchOutside(false);
            setCancelable(false);
        }

        // Unspecified specs give the natural height before any layout pass, which the hidden
        // offset needs before the first show.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = popupView.getMeasuredHeight();
        // Starting hidden and above the resting place makes the first frame match the start of the
        // onStart animation.
        popupView.setAlpha(0f);
        hiddenOffsetY = -(height + ScreenUtils.dpToPx(30));
        popupView.setTranslationY(hiddenOffsetY);

        // Auto-dismiss after 4000 ms. dismissIfShowing checks isShowing, so a popup already closed
        // by a tap or swipe is not animated again.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            dismissIfShowing();
        }, 4000);

        TextView titleTv = findViewById(R.id.tv_pop_title);
        TextView jumpTv = findViewById(R.id.tv_pop_jump);
        TextView tv_pop_subtitle = findViewById(R.id.tv_pop_subtitle);
        ImageView iconImg = findViewById(R.id.iv_pop_icon);

        // The subtitle goes through setPopupText so that an @-mention prefix gets coloured.
        titleTv.setText(item.getTitle());
        setPopupText(tv_pop_subtitle, item.getContent());
        Map<String, String> params = new HashMap<>();
        params.put("ct", "app_top_msg_pop");
        boolean isDarkMode = ThemeUtils.isDarkMode(AppContext.getInstance().getContext());
        // Dark mode recolours only the title and the jump button; the subtitle keeps its layout
        // colour.
        if (isDarkMode){
            titleTv.setTextColor(Color.parseColor("#E6FFFFFF"));
            jumpTv.setTextColor(Color.parseColor("#E6FFFFFF"));
            jumpTv.setBackgroundResource(R.drawable.bg_popup_btn_dark);
        }
        // Three event types share the community category, each with its own icon. Any other type,
        // including null, gets the DR icon and category.
        if (TextUtils.equals("consume_score", item.getEvent_type())) {
            iconImg.setImageResource(R.drawable.icon_consume);
            params.put("ctvl", "社区");
        } else if (TextUtils.equals("forum", item.getEvent_type())) {
            iconImg.setImageResource(R.drawable.icon_message_done);
            params.put("ctvl", "社区");
        } else if (TextUtils.equals("new_message", item.getEvent_type())) {
            iconImg.setImageResource(R.drawable.icon_agent_message);
            params.put("ctvl", "社区");
        } else {
            iconImg.setImageResource(R.drawable.icon_dr_done);
            params.put("ctvl", "DR");
        }
        Analytics.getInstance().sendPageViewWithParams("home", params);
        // Tells a tap from an upward swipe on ACTION_UP, using the position and time saved on
        // ACTION_DOWN.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            public float downY = 0;
            public long downTime = 0;
            public final int swipeDistance = 50; // 上滑触发的最小距离
            public final int tapTimeout = 200;   // 点击超时时间

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        downTime = System.currentTimeMillis();
                        // Returning true on down is what makes this listener receive the matching
                        // up event.
                        return true; 
                    case MotionEvent.ACTION_UP:
                        float upY = event.getY();
                        // A tap moves under 10 px vertically within 200 ms; for example, down at
                        // y=100 and up at y=95 after 150 ms is a tap. Down at 100 and up at 40 is
                        // a 60 px upward move, past 50, so the popup closes. Slow presses,
                        // downward moves and moves of 10 to 50 px do nothing.
                        long duration = System.currentTimeMillis() - downTime;

                        // 判断是点击还是上滑
                        if (Math.abs(upY - downY) < 10 && duration < tapTimeout) {
                            // 点击事件
                            handleClick(TopPopupDialog.this, activity, item);
                            // Dismisses straight away whichever path handleItemClick took.
                            dismiss();
                        } else if (downY - upY > swipeDistance) {
                            // 向上滑动：关闭弹窗
                            if (isShowing()) {
                                dismissOnSwipe(TopPopupDialog.this);
                            }
                        }
                        return true; // 消费事件，防止穿透
                }
                // Other actions, such as MOVE, are not consumed.
                return false;
            }
        });
    }

    /**
     * Static bridge used by the anonymous touch listener; it forwards to the instance method.
     */
    public static void handleClick(TopPopupDialog topPopupDialog, Activity activity, NotificationData.TaskItem item) {
        topPopupDialog.handleItemClick(activity, item);
    }

    /**
     * A swipe plays the slide-out animation, and the dialog is dismissed only when that animation
     * ends.
     */
    public static void dismissOnSwipe(TopPopupDialog topPopupDialog) {
        topPopupDialog.animateOut();
    }

    /**
     * Logs the click, then navigates by event type. For consume_score it opens the score page and
     * then the web page, and returns before any dismiss here. For other types, navigation runs
     * only while the activity is valid.
     */
    public final void handleItemClick(Activity activity, NotificationData.TaskItem item) {
        Map<String, String> params = new HashMap<>();
        params.put("ct", "app_top_msg_click");
		// Set before any branch, so every click path records it.
		AppConfig.getInstance().popupClicked = true;
        if (TextUtils.equals("consume_score", item.getEvent_type())) {
            params.put("ctvl", "积分活动");
            Analytics.getInstance().sendClickWithParams("home", params);
            ActivityNavigator.navigateToActivity(activity,"com.torrator.qingyan.pay.MyScoreDetailActivity", null);
            ActivityNavigator.navigateToWebview(activity, AppConfig.getInstance().baseUrl + "pay/couponActivity",
                    "清言积分狂欢季", false);
            return;
        }
        if (TextUtils.equals("forum", item.getEvent_type())) {
            params.put("ctvl", "社区");
        } else {
            // Unlike the page view, only forum maps to the community category here. new_message
            // and every other type log the DR category.
            params.put("ctvl", "DR");
        }
        Analytics.getInstance().sendClickWithParams("home", params);
        // When the activity is invalid, no navigation runs, and only the animate-out at the end
        // happens.
        if (!ActivityStateHelper.INSTANCE.isInvalid(activity)) {
            if (TextUtils.equals("forum", item.getEvent_type())) {
                if (item.isAggregation()) {
                    ActivityNavigator.navigateToMessageCenter(activity, AppConfig.getInstance().baseUrl);
                } else {
                    // 跳转到特定智能体社区
                    openAgentCommunity(item.getTopic_id(), item.getAssistant_id(), activity);
                }
                // Forum clicks return here and rely on the touch listener's dismiss() after
                // handleClick.
                return;
            } else {
                try {
                    // If openTaskTarget throws, dismiss() is skipped, but the animate-out below
                    // still runs because the dialog is still showing.
                    openTaskTarget(activity, item);
                    dismiss();
                } catch (Exception e) {

                }
            }
        }
        // After a successful openTaskTarget, dismiss() has already run, so isShowing is false and
        // no animation starts.
        if (isShowing()) {
            dismissOnSwipe(TopPopupDialog.this);
        }
    }

    /**
     * Tries targets in order: a Flutter chat route, a main chat-history route, then a conversation
     * request. The chat mode value is used as the route string.
     */
    public final void openTaskTarget(Activity activity, NotificationData.TaskItem item) throws JSONException {
        String flutterRoute = item.getChatMode();
        // Routes starting with /clawChat or /groupChat open directly. If the reflective call
        // fails, it is logged and the later checks run.
        if (!TextUtils.isEmpty(flutterRoute) && (flutterRoute.startsWith("/clawChat") || flutterRoute.startsWith("/groupChat"))) {
            try {
                FlutterPageRoute.class.getMethod("open", Activity.class, String.class)
                        .invoke(null, activity, flutterRoute);
                return;
            } catch (Exception e) {
                android.util.Log.e("TopPopupDialog", "FlutterPageRoute.open failed", e);
            }
        }
        if (!TextUtils.isEmpty(flutterRoute) && flutterRoute.startsWith("mainChatHistory:")) {
            // The limit of 4 keeps any extra colons in the last field. For example,
            // mainChatHistory:a:b:c:d splits into mainChatHistory, a, b and c:d, and the last
            // three go in as the string arguments. Fewer than four pieces skip this route.
            String[] segments = flutterRoute.split(":", 4);
            if (segments.length >= 4) {
                bringHomePagerToFront(activity);
                try {
                    MainChatHistoryRoute.class
                            .getMethod("open", Activity.class, String.class, String.class, String.class)
                            .invoke(null, activity,
                                    segments[1],
                                    segments[2],
                                    segments[3]);
                    return;
                } catch (Exception e) {
                    android.util.Log.e("TopPopupDialog", "MainChatHistoryRoute.open failed", e);
                }
            }
        }

        // Fallback request for the agent screen. Claw events use one fixed agent id and put the
        // assistant id under conversation_id; all others use another fixed id and put the
        // conversation id under id.
        JSONObject jsonObject = new JSONObject();
        boolean isClaw = TextUtils.equals("claw", item.getEvent_type());
        String agentId = isClaw ? "69a8eb8b07d52ba3d6ba0baf" : "65940acff94777010aa6b796";
        String assistantId = isClaw ? item.getAssistant_id() : item.getConversation_id();
        jsonObject.put("assistant_id", agentId);
        jsonObject.put("navigate_from", "native");
        jsonObject.put("subscribe_is_read", false);
        jsonObject.put("subscribe_id", "");
        if (isClaw) {
            jsonObject.put("conversation_id", assistantId);
        } else {
            jsonObject.put("id", assistantId);
        }

        // Built once, so the immediate path and the delayed fallback open the same request.
        Runnable openConversation = () -> openAgentConversation(activity, jsonObject);

        if (isClaw) {
            openConversation.run();
            return;
        }

        // Any type other than conversation_finish and finished counts as running. Running tasks
        // pass their route to the history lookup; finished ones pass an empty route.
        boolean isRunning = !(TextUtils.equals("conversation_finish", item.getEvent_type())
                || TextUtils.equals("finished", item.getEvent_type()));
        if (!isRunning) {
            AppConfig.getInstance().popupClicked = true;
        }
        // The agent id goes in as assistantId and the local assistantId value as conversationId. A
        // false result means the legacy path was chosen, so the agent screen opens now.
        boolean isMainChatHistory = openWithDelay(activity, agentId, assistantId, isRunning ? flutterRoute : "", openConversation);

        if (!isMainChatHistory) {
            openConversation.run();
        }
    }

    /**
     * Returning true means the history lookup and its fallback are scheduled 300 ms after the home
     * activity is started, so the caller must not open the conversation itself.
     */
    public final boolean openWithDelay(Activity activity, String assistantId, String conversationId, String flutterRoute, Runnable openConversation) {
        if (isLegacyConversation(flutterRoute)) {
            return false;
        }
        bringHomePagerToFront(activity);
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> openConversationOrFallback(assistantId, conversationId, flutterRoute, openConversation),
                300
        );
        return true;
    }

    /**
     * Only a Boolean TRUE selects the legacy path from a normal call. Null or false select the new
     * path, while a reflection failure answers true and selects legacy.
     */
    public final boolean isLegacyConversation(String flutterRoute) {
        try {
            Object result = HistoryConversationNavigator.class.getMethod("shouldUseLegacy", String.class)
                    .invoke(null, flutterRoute);
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            android.util.Log.e("TopPopupDialog", "HistoryConversationNavigator.shouldUseLegacy failed", e);
            return true;
        }
    }

    /**
     * REORDER_TO_FRONT with CLEAR_TOP and SINGLE_TOP reuses a running home activity and closes the
     * activities above it instead of creating another one. Any failure is logged and ignored.
     */
    public final void bringHomePagerToFront(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setClassName(activity, "com.torrator.qingyan.homepager.HomePagerActivity");
            intent.putExtra("flag_homepage_tab", "0");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        } catch (Exception e) {
            android.util.Log.e("TopPopupDialog", "bringHomePagerToFront failed", e);
        }
    }

    /**
     * Runs on the main looper after the delay. It opens the agent screen when the home fragment
     * did not take the conversation.
     */
    private void openConversationOrFallback(String assistantId, String conversationId, String flutterRoute, Runnable openConversation) {
        boolean isMainChatHistory = openMainChatHistory(assistantId, conversationId, flutterRoute);
        if (!isMainChatHistory) {
            openConversation.run();
        }
    }

    /**
     * Only a Boolean TRUE counts as handled; null, false or a reflection failure return false and
     * trigger the fallback.
     */
    public final boolean openMainChatHistory(String assistantId, String conversationId, String flutterRoute) {
        try {
            Object result = HomeFlutterFragment.class
                    .getMethod("openMainChatHistoryConversation", String.class, String.class, String.class)
                    .invoke(null, assistantId, conversationId, flutterRoute);
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            android.util.Log.e("TopPopupDialog", "HomeFlutterFragment.openMainChatHistoryConversation failed", e);
            return false;
        }
    }

    /**
     * Uses the non-claw agent id for every request; the JSON carries its own assistant_id.
     */
    public static void openAgentConversation(Activity activity, JSONObject jsonObject) {
        ActivityNavigator.startAgentActivity(activity, "65940acff94777010aa6b796", jsonObject,
                "history_record_to_bot_details");
    }

    public final void openAgentCommunity(int topicId, String assistantId, Activity activity) {
        ActivityNavigator.navigateToAgentCommunity(activity, topicId, assistantId, AppConfig.getInstance().baseUrl);
    }

    /**
     * Runs each time the dialog starts, animating from zero alpha and hiddenOffsetY to the resting
     * place over 500 ms.
     */
    @Override
    public void onStart() {
        super.onStart();
        popupView.setElevation(50);
        // 动画
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(popupView, "alpha", 0f, 1f);
        ObjectAnimator slideDown = ObjectAnimator.ofFloat(popupView, "translationY", hiddenOffsetY, 0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(fadeIn, slideDown);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(500);
        animatorSet.start();
    }

    private void dismissIfShowing() {
        if (isShowing()) {
            animateOut();
        }
    }

    /**
     * Reverses the entry animation. The real dismiss waits for onAnimationEnd, so the view stays
     * visible while it slides.
     */
    public final void animateOut() {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(popupView, "alpha", 1f, 0f);
        ObjectAnimator slideUp = ObjectAnimator.ofFloat(popupView, "translationY", 0, hiddenOffsetY);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(fadeOut, slideUp);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(500);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                try {
                    // If two animations overlap, for example from the timer and a swipe, only the
                    // first to end dismisses; the second finds the dialog closed.
                    if (isShowing() && getWindow() != null) {
                        dismiss();
                    }
                } catch (Exception e) {

                }
            }
        });
        animatorSet.start();
    }

    /**
     * Empty or null content clears the text. Content that starts with the 7-character prefix,
     * trailing space included, has characters 0 to 7 coloured #FF4D4F; other text is set plain.
     */
    public final void setPopupText(TextView textView, String content) {
        if (TextUtils.isEmpty(content)) {
            textView.setText("");
            return;
        }
        String atPrefix = "[有人@我] ";
        if (content.startsWith(atPrefix)) {
            SpannableString ss = new SpannableString(content);
            ForegroundColorSpan atSpan = new ForegroundColorSpan(Color.parseColor("#FF4D4F"));
            ss.setSpan(atSpan, 0, atPrefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(ss);
        } else {
            textView.setText(content);
        }
    }

}
