/*
 * Binds one conversation-history row and reads the gestures made on it. While binding, it asks for
 * the next page once the second-to-last row appears. It also sets the selected and delete states.
 * It chooses the label and avatar from the role info, then the bot info, then the plain title. A
 * touch listener keeps the start X, end X and a close flag across one gesture. A small horizontal
 * movement counts as a tap and opens the session for that entry. A long left swipe closes the
 * history page when the finger lifts. The delete button removes the entry on the server and from
 * the shared list, then refreshes the adapter.
 */
package com.torrator.qingyan.history.viewholder;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.torrator.qingyan.R;
import com.torrator.qingyan.history.HistoryAdapter;
import com.torrator.qingyan.history.HistoryData;
import com.torrator.qingyan.history.HistoryDataUtil;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.history.HistoryFragment;

import events.CommonEvent;

import app.util3.ListUtils;
import utils.TrackUtils;
import app.util.ScreenUtils;
import app.util3.AppContext;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryViewHolder extends RecyclerView.ViewHolder {

    public static final String TAG = "HistoryViewHolder ";

    public LinearLayout mDeleteImg;
    /**
     * `startX`, `endX` and `mTouchClose` belong to this holder and carry state from one event of a
     * gesture to the next. DOWN resets them, MOVE updates them, and UP reads them.
     */
    private float startX = 0.0f;
    private float endX = 0.0f;
    private boolean mTouchClose = false;
    /**
     * Number of entries requested for each history page, and also the limit passed to
     * `requestHistory`.
     */
    public static final int PAGE_SIZE = 25;
    public TextView mTvText;
    public LinearLayout mTextLayout;
    public ImageView mAvatarImg;
    public View mLeftPadding;

    public HistoryViewHolder(View itemView) {
        super(itemView);
        mTvText = itemView.findViewById(R.id.tv_history_item_text);
        mDeleteImg = itemView.findViewById(R.id.ll_history_delete);
        mTextLayout = itemView.findViewById(R.id.ll_history_text_item);
        mAvatarImg = itemView.findViewById(R.id.iv_history_avatar);
        mLeftPadding = itemView.findViewById(R.id.v_left_padding);
    }

    public void bindHistoryItem(int position, List<HistoryData> mHistoryList,
                                boolean mIsLoading, boolean hasLoadingItem,
                                boolean mShowDelete, ViewParent parent,
                                HistoryAdapter adapter) {
        // Paging starts when the second-to-last row binds. For example, with 25 entries loaded,
        // binding position 23 requests up to 25 more at offset 25. The loading-item event is
        // posted only if no loading item is present yet.
        if (!mIsLoading && position == mHistoryList.size() - 2) {
            if (!hasLoadingItem) {
                EventBus.getDefault().post(new HistoryEvent("add_loading_item"));
            }
            HistoryDataUtil.requestHistory(mHistoryList.size(), PAGE_SIZE);
        }

        if (position == HistoryFragment.mSelectPos) {
            mTextLayout.setSelected(true);
        } else {
            mTextLayout.setSelected(false);
        }

        // The delete button shows on every row while delete mode is on. Taps are ignored in that
        // mode.
        if (mShowDelete) {
            mDeleteImg.setVisibility(View.VISIBLE);
        } else {
            mDeleteImg.setVisibility(View.GONE);
        }
        HistoryData historyData = mHistoryList.get(position);
        HistoryData._RoleInfo roleData = historyData.aiu_role_info;
        // A role counts only when its id is non-zero. The avatar is shown, and the left padding
        // hidden, only when a thumbnail URL is present. It is loaded circle-cropped, with the
        // default avatar as the error image.
        if (roleData != null && roleData.roleId != 0) {
            mTvText.setText(roleData.name);
            if (!TextUtils.isEmpty(historyData.aiu_role_info.avatarThumb)) {
                RequestOptions placeholder = new RequestOptions().placeholder(R.drawable.ic_avatar_def);
                RequestOptions transform = RequestOptions.circleCropTransform();
                Glide.with(AppContext.getInstance().getContext()).asBitmap().load(historyData.aiu_role_info.avatarThumb).error(R.drawable.ic_avatar_def).apply(transform).into(mAvatarImg);
                mAvatarImg.setVisibility(View.VISIBLE);
                mLeftPadding.setVisibility(View.GONE);
            } else {
                mAvatarImg.setVisibility(View.GONE);
                mLeftPadding.setVisibility(View.VISIBLE);
            }
        } else {
            HistoryData._RoleInfo botInfo = historyData.bot_info;
            if (botInfo != null) {
                mTvText.setText(botInfo.name);
                if (!TextUtils.isEmpty(historyData.bot_info.avatarThumb)) {
                    // An exposure event is sent each time a bot row that has an avatar binds,
                    // including rebinds after `notifyDataSetChanged`.
                    Map<String, String> props = new HashMap<>();
                    props.put("ct", "history_pop");
                    props.put("ctvl", "news");
                    TrackUtils.getInstance().trackExposureParams("cebianlan", props);
                    RequestOptions placeholder = new RequestOptions().placeholder(R.drawable.ic_avatar_def);
                    RequestOptions transform = RequestOptions.circleCropTransform();
                    Glide.with(AppContext.getInstance().getContext()).asBitmap().load(historyData.bot_info.avatarThumb).error(R.drawable.ic_avatar_def).apply(transform).into(mAvatarImg);
                    mAvatarImg.setVisibility(View.VISIBLE);
                    mLeftPadding.setVisibility(View.GONE);
                } else {
                    mAvatarImg.setVisibility(View.GONE);
                    mLeftPadding.setVisibility(View.VISIBLE);
                }
            } else {
                mTvText.setText(historyData.title);
                mAvatarImg.setVisibility(View.GONE);
                mLeftPadding.setVisibility(View.VISIBLE);
            }
        }
        mTextLayout.setOnTouchListener((v, event) -> {
            // Every branch returns false, so the touch events still reach the view's normal
            // handling. DOWN records the start X and clears any leftover close flag from an
            // earlier gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mTextLayout.setSelected(true);
                startX = event.getX();
                mTouchClose = false;
                return false;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                Log.d(TAG, "bindData:" + event.getAction());
                mTextLayout.setSelected(false);
                // Lets the parent intercept touches again after a swipe blocked it during MOVE.
                parent.requestDisallowInterceptTouchEvent(false);
                endX = event.getX();
                if (mTouchClose && event.getAction() == MotionEvent.ACTION_UP) {
                    mTouchClose = false;
                    // Posting to the main looper runs the close after the current touch dispatch
                    // has returned. The swipe takes priority over the tap check below it.
                    new Handler(Looper.getMainLooper()).post(HistoryViewHolder::closeHistoryPage);
                    return false;
                } else if (Math.abs(endX - startX) <= 2 && event.getAction() == MotionEvent.ACTION_UP) {
                    int adapterPosition = getAdapterPosition();
                    if (!mShowDelete && !ListUtils.isEmpty(mHistoryList)
                            && mHistoryList.size() > adapterPosition && adapterPosition > -1) {
                        HistoryData data = mHistoryList.get(adapterPosition);
                        if (data != null && data.aiu_role_info != null && data.aiu_role_info.roleId != 0) {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("role_id", data.aiu_role_info.roleId);
                                object.put("title", data.aiu_role_info.name);
                                object.put("avatar", data.aiu_role_info.avatarThumb);
                                object.put("greeting", data.aiu_role_info.greeting);
                                // The close-with-reopen event is posted before the role prompt,
                                // which carries the role's id, name, avatar and greeting as JSON
                                // text.
                                EventBus.getDefault().post(new CommonEvent("close_history_page", "reopen"));
                                EventBus.getDefault().post(new CommonEvent("aiu_community_prompt", object.toString()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            TrackUtils.getInstance().trackEventWithValue("cebianlan", "open_history", data.aiu_role_info.name);
                        } else {
                            // A bot entry opens its session by id and also posts the news prompt.
                            // Any other entry only opens its session.
                            if (data != null && data.bot_info != null) {
                                TrackUtils.getInstance().trackEventWithValue("cebianlan", "open_history", "news");
                                EventBus.getDefault().post(new HistoryEvent("session_open", data.id));
                                EventBus.getDefault().post(new CommonEvent("news_community_prompt", null));
                            } else {
                                EventBus.getDefault().post(new HistoryEvent("session_open", mHistoryList.get(adapterPosition).id));
                                TrackUtils.getInstance().trackEvent("cebianlan", "open_history");
                            }
                        }
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                mTextLayout.setSelected(false);
                endX = event.getX();
                float offset = endX - startX;
                // A left swipe of more than 40dp closes the history page on release
                if (offset < -40 * ScreenUtils.getInstance().getDensity()) {
                    // Keeps the parent from taking over the gesture, for example to scroll, while
                    // a close swipe is in progress.
                    parent.requestDisallowInterceptTouchEvent(true);
                    mTouchClose = true;
                } else {
                    // Moving back inside the threshold before release cancels the pending close.
                    mTouchClose = false;
                }
            }
            return false;
        });

        // Uses the position captured when the row was bound. Before the entry is removed locally,
        // its id is tracked, posted in a delete event and sent to `deleteHistory`.
        mDeleteImg.setOnClickListener(v -> {
            if (!ListUtils.isEmpty(mHistoryList)) {
                if (mHistoryList.size() > position) {
                    Map<String, String> props = new HashMap<>();
                    props.put("ct", "del_history");
                    props.put("ssid", mHistoryList.get(position).id);
                    TrackUtils.getInstance().trackEventParams("cebianlan", props);
                    EventBus.getDefault().post(new HistoryEvent("session_delete", mHistoryList.get(position).id));
                    HistoryDataUtil.deleteHistory(mHistoryList.get(position).id);
                    mHistoryList.remove(position);
                    // Rebinds every row, so the rows after the removed one pick up their new
                    // positions.
                    adapter.notifyDataSetChanged();
                    if (mHistoryList.size() == 0) {
                        // The empty-result event is sticky, so subscribers that register later
                        // still receive it.
                        EventBus.getDefault().postSticky(new HistoryEvent("history_request_result", new ArrayList<>(), 0, true));
                    }
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    /**
     * Closes the page by event, with no reopen argument.
     */
    private static void closeHistoryPage() {
        EventBus.getDefault().post(new CommonEvent("close_history_page"));
    }
}
