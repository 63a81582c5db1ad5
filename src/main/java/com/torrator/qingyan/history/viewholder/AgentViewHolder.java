/*
 * Binds one agent entry of the history list to its row and turns touches on that row into actions.
 * bindData fills the avatar, title, subtitle, unread badge and expired label from the item, then
 * installs long-click and touch listeners that capture that bind's item and dimmed flag. A short
 * tap opens the agent: gotoDetail first reports the item as read through readAssistant, then posts
 * the detail event and an analytics click. A leftward drag of more than 40 dp closes the history
 * page instead, and the touch fields carry one gesture's state from event to event.
 */
package com.torrator.qingyan.history.viewholder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.R;
import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.history.ClawChatRoute;
import com.torrator.qingyan.history.HistoryAdapter;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.history.HistoryTextGuard;
import com.torrator.qingyan.history.HistroyData;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.view.CustomRoundedCornerImageView;

import java.util.HashMap;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;

import app.logging.Logger;

public class AgentViewHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "AgentViewHolder ";
    private CustomRoundedCornerImageView mIvAtAgentAvatar;
    private TextView mIvAgentTitle;
    private TextView mIvAgentSubtitle;
    private TextView mExpired;
    private final RelativeLayout mParentLayout;
    private final TextView mIconUnread;

    private String botId;

    public AgentViewHolder(View itemView) {
        super(itemView);
        mIvAtAgentAvatar = itemView.findViewById(R.id.iv_at_agent_avatar);
        mIvAgentTitle = itemView.findViewById(R.id.iv_agent_title);
        mIvAgentSubtitle = itemView.findViewById(R.id.iv_agent_subtitle);
        mExpired = itemView.findViewById(R.id.tv_agent_expired);
        mParentLayout = itemView.findViewById(R.id.rl_agent_parent);
        mIconUnread = itemView.findViewById(R.id.iv_unread);
    }

    /**
     * Returns quietly on a null item. The conversation counts as "other" only when meta data
     * exists and its type is not "main"; when meta data is missing it is treated as the main one.
     * The new history id is taken from the message when there is one, otherwise null is passed on.
     */
    private void gotoClawChat(Activity activity, ClawAgentData.ClawData clawData) {
        if (clawData == null) {
            return;
        }
        boolean isOther = clawData.meta_data != null && !"main".equals(clawData.meta_data.type);
        String newHistoryId =
                clawData.message != null ? clawData.message.new_history_id : null;
        ClawChatRoute.open(activity, "69a8eb8b07d52ba3d6ba0baf",
                clawData.id, false, isOther, newHistoryId);
    }
    /**
     * Marks the item read before any navigation, so the badge disappears even if building the
     * bundle fails. The four bundle keys travel as a JSON string inside the HistoryEvent, and the
     * analytics click uses the item id as ctid. A failure from a put call is logged, and it skips
     * both the event and the analytics call.
     */
    private void gotoDetail(ClawAgentData.ClawData clawData, Activity activity, int adapterPosition, HistoryAdapter.onItemClick onItemClick) {
        //上报已读
        readAssistant(clawData.id, onItemClick);

        JSONObject bundle = new JSONObject();
        try {
            bundle.put("assistant_id", clawData.assistant_id);
            bundle.put("conversation_id", clawData.id);
            bundle.put("title", clawData.name);
            bundle.put("avatar", clawData.icon);

            EventBus.getDefault().post(new HistoryEvent("history_record_to_bot_details", bundle.toString()));
            //拼接新埋点参数
            HashMap<String, String> argMap = new HashMap<>();
            argMap.put("ct", "sdbar_claw_click");
            argMap.put("ctid", clawData.id);
            Analytics.getInstance().sendClickWithParams("cebianlan", argMap);
        } catch (Exception e) {
            Logger.d(TAG, "gotoDetail: " + e.getMessage());
        }

    }

    /**
     * An empty or null id does nothing at all, so the badge stays visible. Otherwise the badge is
     * hidden and the list is refreshed at once, without waiting for the server. The read call's
     * result is ignored on success and failure alike, and an exception thrown while starting it is
     * swallowed.
     */
    private void readAssistant(String id, HistoryAdapter.onItemClick onItemClick) {
        if (!TextUtils.isEmpty(id)) {
            //清除红点，调已读接口
            mIconUnread.setVisibility(View.GONE);
            if (onItemClick != null) {
                onItemClick.refreshHistory();
            }

            try {
                AMServer.assistantRead(id, new AMRetrofitCallback<Object>() {
                    @Override
                    public void success(Object data) {

                    }

                    @Override
                    public void failed(int errorCode, String message) {
                    }
                });
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Gesture state for this holder. isLongClick lets the UP that follows a long press skip tap
     * handling, mTouchClose records whether the drag has passed the close threshold, and startX
     * and endX are x positions in view pixels.
     */
    private boolean isTop;
    private boolean isLongClick;
    private boolean mTouchClose;
    private float startX, endX;

    @SuppressLint("ClickableViewAccessibility")
    public void bindData(HistroyData data, Activity activity, HistoryAdapter.onItemClick onItemClick, boolean dimmed) {
        int adapterPosition = getAdapterPosition();
        // A holder without an adapter position, for example while it is being removed, binds
        // nothing.
        if (null == data || null == data.data || adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }

        // A dimmed row is drawn at 40% opacity, and its listeners below ignore long presses and
        // touches.
        itemView.setAlpha(dimmed ? 0.4f : 1.0f);

        //加载头像
        ClawAgentData.ClawData clawData = data.data;
        if (null != clawData) {
            Glide.with(AppContext.getInstance().getContext()).asBitmap().load(clawData.icon)
                    .error(R.drawable.ic_news_default)
                    .placeholder(R.drawable.shape_news_bg).error(R.drawable.ic_news_default)
                    .into(mIvAtAgentAvatar);
            //加载其他文字
            mIvAgentTitle.setText(HistoryTextGuard.title(clawData.name));
            mIvAgentSubtitle.setText(HistoryTextGuard.subtitle(clawData.description));
            // The badge text comes from the raw badge through HistoryTextGuard. An empty or null
            // badge hides the view so a recycled row shows no stale count.
            if (!TextUtils.isEmpty(clawData.badge)) {
                //有未读
                mIconUnread.setVisibility(View.VISIBLE);
                mIconUnread.setText(HistoryTextGuard.badge(clawData.badge));
            } else {
                mIconUnread.setVisibility(View.GONE);
            }

            if (clawData.is_expired) {
                mExpired.setVisibility(View.VISIBLE);
            } else {
                mExpired.setVisibility(View.GONE);
            }

        }
        // Returning false leaves the long press unconsumed. The flag only makes the next UP or
        // CANCEL be ignored.
        mParentLayout.setOnLongClickListener(v -> {
            if (!dimmed) {
                isLongClick = true;
            }
            return false;
        });
        //item点击事件
        mParentLayout.setOnTouchListener((v, event) -> {
            if (dimmed) {
                return false;
            }
            // Every listener returns false so the long-click listener still gets its events. DOWN
            // starts a new gesture by saving its x and clearing the close flag.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                mTouchClose = false;
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // After a long press the release neither opens the item nor closes the page, and
                // the flag is cleared for the next gesture.
                if (isLongClick) {
                    isLongClick = false;
                    return false;
                }
                Logger.i("lyl", "bindData:" + event.getAction());
                // Hands scrolling back to the parent that a leftward drag had blocked.
                mParentLayout.requestDisallowInterceptTouchEvent(false);
                endX = event.getX();
                float moveX = Math.abs(endX - startX);
                //左滑手势：关闭历史页
                if (mTouchClose && event.getAction() == MotionEvent.ACTION_UP) {
                    mTouchClose = false;
                    new Handler(Looper.getMainLooper()).post(()
                            -> EventBus.getDefault().post(new ChatEvent("close_history_page")));
                    return false;
                }
                // A tap means the finger moved at most 2 px horizontally and the gesture ended
                // with UP, not CANCEL. The position is read again here because the row may have
                // been removed since the bind.
                if (moveX <= 2 && event.getAction() == MotionEvent.ACTION_UP) {
                    int tapPosition = getAdapterPosition();
                    Log.d(TAG, "bindData: " + tapPosition);
                    if (tapPosition > -1) {
                        gotoDetail(clawData, activity, getBindingAdapterPosition(), onItemClick);
                    }
                }
                return false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                endX = event.getX();
                float moveX = endX - startX;
                // The threshold is 40 dp converted to pixels. With density 3 it is -120 px: a
                // start of 300 and a current x of 170 give -130, so the parent stops intercepting
                // and the close flag is set. Moving back right clears the flag again.
                if (moveX < -40 * AppConfig.getInstance().getDensity()) {
                    //拦截父控件滑动
                    mParentLayout.requestDisallowInterceptTouchEvent(true);
                    mTouchClose = true;
                } else {
                    mTouchClose = false;
                }
                return false;
            }
            return false;
        });
    }
}
