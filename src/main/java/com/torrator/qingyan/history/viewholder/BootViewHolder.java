/*
 * Binds one bot entry of the history list into a RecyclerView row, showing name, summary, round
 * avatar and last update time, or only a title line when the bot key is "zpqy". The edit flag
 * decides whether the row shows its delete button or its time. A touch listener on the row tracks
 * horizontal movement: a far enough leftward swipe makes ACTION_UP post a page-close event, and a
 * near-still tap calls openBot. Opening and closing work only by posting MessageEvent and
 * HistoryEvent objects on the default EventBus, and deletion goes through a confirm dialog into
 * HistoryDataUtil. startX, endX and mTouchClose carry state from one touch event of a gesture to
 * the next.
 */
package com.torrator.qingyan.history.viewholder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.Bot;
import com.torrator.qingyan.history.HistoryAdapter;
import com.torrator.qingyan.history.HistoryDataUtil;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.history.HistroyData;

import dialog.ConfirmDialog;

import event.MessageEvent;

import app.util3.AppContext;
import util.EventTracker;
import app.util.ScreenUtils;
import util.TimeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

public class BootViewHolder extends RecyclerView.ViewHolder {
    private TextView mBotContent;
    private RelativeLayout mBotDel;
    private TextView mBotTile;
    private RelativeLayout mParentView;
    private ImageView mBotImg;
    private TextView mBotTime;
    private TextView mXiaozhiTitle;
    /**
     * X of the ACTION_DOWN that began the current gesture; the move and up branches measure
     * against it.
     */
    private float startX;
    private float endX;

    /**
     * True while the latest ACTION_MOVE lies past the swipe threshold; cleared on each DOWN and
     * once the close has been posted, so one gesture closes at most once.
     */
    private boolean mTouchClose;

    public BootViewHolder(@NonNull View itemView) {
        super(itemView);
        mBotTile = itemView.findViewById(R.id.tv_bot_title);
        mBotContent = itemView.findViewById(R.id.tv_bot_content);
        mBotTime = itemView.findViewById(R.id.tv_bot_time);
        mBotImg = itemView.findViewById(R.id.iv_bot_icon);
        mBotDel = itemView.findViewById(R.id.ll_bot_delete);
        mParentView = itemView.findViewById(R.id.rl_boot);
        mXiaozhiTitle = itemView.findViewById(R.id.tv_xiaozhi_title);

    }

    /**
     * 设置视图数据和处理删除按钮事件
     */
    @SuppressLint("ClickableViewAccessibility")
    public void bind(List list, HistoryAdapter historyAdapter, boolean mEdit, RecyclerView mHistoryRlv, Activity activity) {
        // A holder with no adapter position has no item to index in list, so binding stops.
        int pos = getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        // list is raw, so every element at pos must be a HistroyData or the cast throws.
        Bot bot = ((HistroyData) list.get(pos)).botData;
        if (bot == null || historyAdapter == null) {
            return;
        }
        // "zpqy" rows show the name in mXiaozhiTitle alone; any other key shows title plus
        // summary.
        if (!"zpqy".equals(bot.getKey())) {
            mBotContent.setText(bot.getSummary());
            mBotContent.setVisibility(View.VISIBLE);
            mXiaozhiTitle.setVisibility(View.GONE);
            mBotTile.setText(bot.getName());
            mBotTile.setVisibility(View.VISIBLE);
        } else {
            mBotContent.setVisibility(View.GONE);
            mXiaozhiTitle.setVisibility(View.VISIBLE);
            mXiaozhiTitle.setText(bot.getName());
            mBotTile.setVisibility(View.GONE);
        }

        RequestOptions myOptions = new RequestOptions().placeholder(R.drawable.ic_avatar_def);
        RequestOptions circleCrop = RequestOptions.circleCropTransform();
        // The avatar loads through the app context with a circle crop, and a failed load shows
        // ic_avatar_def.
        Glide.with(AppContext.getInstance().getContext()).asBitmap().load(bot.getAvatar()).error(R.drawable.ic_avatar_def).apply(circleCrop).into(mBotImg);
        mBotImg.setVisibility(View.VISIBLE);
        // For keys other than "zpqy", exactly one of delete button and time is visible (delete in
        // edit mode, time otherwise); "zpqy" rows show neither.
        mBotDel.setVisibility(mEdit && !bot.getKey().equals("zpqy") ? View.VISIBLE : View.GONE);//删除按钮是否显示
        mBotTime.setVisibility(!mEdit && !bot.getKey().equals("zpqy") ? View.VISIBLE : View.GONE);//时间是否显示
        // A time of 0 or less clears the text, so a recycled row does not keep the previous item's
        // time.
        if (bot.getUpdate_time()>0){
            mBotTime.setText(TimeUtil.formatTime(bot.getUpdate_time()));
        } else {
            mBotTime.setText("");
        }
        // The listener is replaced on every bind and captures this bind's bot, pos and mEdit; it
        // returns false, so the row's own touch handling still runs.
        mParentView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.d("lyl", "bindData:" + event.getAction());
                // The pressed highlight only appears outside edit mode.
                if (!mEdit) {
                    mParentView.setSelected(true);
                }
                startX = event.getX();
                mTouchClose = false;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                Log.d("lyl", "bindData:" + event.getAction());
                mParentView.setSelected(false);
                // Lifts the intercept block that a left swipe set on the RecyclerView, so the list
                // can scroll again.
                mHistoryRlv.requestDisallowInterceptTouchEvent(false);
                endX = event.getX();
                if (mTouchClose && event.getAction() == MotionEvent.ACTION_UP) {
                    mTouchClose = false;
                    // The close is queued on the main looper, so it runs after the current touch
                    // dispatch ends.
                    new Handler(Looper.getMainLooper()).post(() -> closeHistoryPage());
                } else {
                    // Only a gesture with at most 2 px of horizontal movement between DOWN and UP
                    // counts as a tap. Taps open nothing in edit mode.
                    if (Math.abs(endX - startX) <= 2) {
                        mParentView.setSelected(false);
                        if (event.getAction() == MotionEvent.ACTION_UP && !mEdit && pos > -1) {
                            openBot(bot);
                        }
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Log.d("lyl", "bindData:" + event.getAction());
                mParentView.setSelected(false);
                endX = event.getX();
                // With density 3.0 the threshold is -120 px: startX 500 and endX 370 give -130,
                // which marks the close and stops the RecyclerView from stealing the gesture;
                // moving back right of it clears the flag.
                if (endX - startX < -40 * ScreenUtils.getInstance().getDensity()) {
                    mHistoryRlv.requestDisallowInterceptTouchEvent(true);
                    mTouchClose = true;
                } else {
                    mTouchClose = false;
                }
            }
            return false;
        });
        //删除历史记录事件
        mBotDel.setOnClickListener(view -> {
            // The dialog only opens while the holder still has a position.
            if (getAdapterPosition() != -1) {
                ConfirmDialog mDialog = new ConfirmDialog(activity);
                // The negative button only records the click; the message names the bot.
                mDialog.builder().setDefaultStyle().setTitle("清空对话").setMessage("确认删除全部和" + bot.getName() + "的聊天记录").setNegativeButton("取消", R.color.engine_text, new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                }).setPositiveButton("确定", R.color.phone_code_resend, view12 -> {
                    // Analytics entry: ct is the action, ssid the conversation id, ctvl the bot
                    // key.
                    Map<String, String> map = new HashMap<>();
                    map.put("ct", "del_history");
                    map.put("ssid", bot.getConversation_id());
                    map.put("ctvl", bot.getKey());
                    EventTracker.getInstance().trackParams("cebianlan", map);
                    // The position is read again at confirm time, so it reflects where the row is
                    // now, not the captured pos.
                    HistoryDataUtil.deleteBotHistory(bot.getConversation_id(), getAdapterPosition(), historyAdapter);
                    SensorsDataAutoTrackHelper.trackViewOnClick(view12);
                }).show();
            }
            // The click is recorded whether or not the dialog opened.
            SensorsDataAutoTrackHelper.trackViewOnClick(view);

        });
    }

    /**
     * 打开ai会话
     */

    public void openBot(Bot bot) {
        // "news" bots close the page with "reopen" and open the news session by conversation id;
        // other keys except "zpqy" go through the JSON prompt branch; "zpqy" and null do nothing.
        if (bot != null && "news".equals(bot.getKey())) {
            EventTracker.getInstance().track("cebianlan", "open_history", "news");
            EventBus.getDefault().post(new MessageEvent("close_history_page", "reopen"));
            EventBus.getDefault().post(new HistoryEvent("news_session_open", bot.getConversation_id()));
        } else if (bot != null && !"zpqy".equals(bot.getKey())) {
            EventTracker.getInstance().track("cebianlan", "open_history", bot.getKey());
            // The bot's key, role id, name, avatar and greeting text travel as one JSON string in
            // the prompt event.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("key", bot.getKey());
                jsonObject.put("role_id", bot.getRole_id());
                jsonObject.put("title", bot.getName());
                jsonObject.put("avatar", bot.getAvatar());
                jsonObject.put("greeting", bot.getGreeting().getText());
                // Both posts sit inside the try, so a JSONException skips closing and opening
                // alike.
                EventBus.getDefault().post(new MessageEvent("close_history_page", "reopen", false));
                EventBus.getDefault().post(new MessageEvent("aiu_community_prompt", jsonObject.toString()));
            } catch (JSONException e) {
            }
        }

    }


    /**
     * Posts the bare close event with no reopen arguments; the swipe gesture calls it through the
     * main-looper post.
     */
    public static void closeHistoryPage() {

        EventBus.getDefault().post(new MessageEvent("close_history_page"));

    }
}
