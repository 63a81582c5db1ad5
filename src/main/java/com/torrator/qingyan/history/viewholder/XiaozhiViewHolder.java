/*
 * Binds one conversation of the grouped "zpqy" history block, where isXiaoZhiFirst and
 * isXiaoZhiEnd place each row in a card. Those flags choose the background shape and divider, and
 * the last row of a group gets a 12 dp bottom margin and, when more entries exist, an expand
 * control that calls HistoryDataUtil. The touch listener applies the swipe-left-to-close and
 * near-still tap logic of bot rows. A tap posts a close event and then a xiaozhi_session_open
 * HistoryEvent with the entry id. The delete button calls HistoryDataUtil.deleteXiaozhiHistory
 * directly, with no confirm dialog.
 */
package com.torrator.qingyan.history.viewholder;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.XiaoZhiHistoryData;
import com.torrator.qingyan.history.HistoryAdapter;
import com.torrator.qingyan.history.HistoryDataUtil;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.history.HistroyData;

import event.MessageEvent;

import app.util3.AppContext;
import app.util3.CollectionUtils;
import util.EventTracker;
import util.TimeUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class XiaozhiViewHolder extends RecyclerView.ViewHolder {

    public static final String TAG = "HistoryViewHolder ";

    public TextView mTvText;
    public RelativeLayout mDeleteImg;//删除
    public RelativeLayout mTextLayout;
    public ImageView mDocAvatarImg;
    private LinearLayout mParentLayout;
    private TextView mTime;
    private LinearLayout mExPand;
    private View mDivider;
    private float startX;
    private float endX;
    /**
     * True while the latest ACTION_MOVE lies past the left-swipe threshold; reset on each DOWN and
     * after the close fires.
     */
    private boolean mTouchClose;

    public XiaozhiViewHolder(View itemView) {
        super(itemView);
        mTvText = itemView.findViewById(R.id.tv_history_item_text);
        mDeleteImg = itemView.findViewById(R.id.ll_history_delete);
        mTextLayout = itemView.findViewById(R.id.ll_history_text_item);
        mDocAvatarImg = itemView.findViewById(R.id.iv_doc_avatar);
        mParentLayout = itemView.findViewById(R.id.ll_xiaozhi_parent);
        mDivider=itemView.findViewById(R.id.view_divider);
        mExPand=itemView.findViewById(R.id.ll_expand);
        mTime=itemView.findViewById(R.id.tv_history_time);
    }

    /**
     * 绑定视图数据，包括设置文本、是否显示删除按钮、是否显示更多按钮等，并处理按钮点击事件。
     *
     * @param histroyData    包含历史记录数据的对象
     * @param showDelete     是否显示删除按钮
     * @param historyAdapter 历史记录适配器，用于处理删除事件等
     */
    @SuppressLint("ClickableViewAccessibility")
    public void bind(HistroyData histroyData, boolean showDelete, HistoryAdapter historyAdapter) {
        int pos = getAdapterPosition();
        // Missing data or a holder without a position leaves the row as it was.
        if (histroyData == null || histroyData.xiaoZhiHistoryData == null || pos == RecyclerView.NO_POSITION) {
            return;
        }
        XiaoZhiHistoryData xiaoZhiHistoryData = histroyData.xiaoZhiHistoryData;
        // A one-row group uses shape_xiaozhi with no divider; the first row gets the top shape and
        // a divider; the last row gets the bottom shape; middle rows get flat #F6F7F9 and a
        // divider.
        if (histroyData.xiaoZhiHistoryData.isXiaoZhiFirst && xiaoZhiHistoryData.isXiaoZhiEnd) {
            mParentLayout.setBackgroundResource(R.drawable.shape_xiaozhi);
            mDivider.setVisibility(View.GONE);
            mExPand.setVisibility(View.GONE);
        } else if (histroyData.xiaoZhiHistoryData.isXiaoZhiFirst) {
            mParentLayout.setBackgroundResource(R.drawable.shape_xiaozhi_top);
            mDivider.setVisibility(View.VISIBLE);
            mExPand.setVisibility(View.GONE);
        } else if (xiaoZhiHistoryData.isXiaoZhiEnd) {
            mParentLayout.setBackgroundResource(R.drawable.shape_xiaozhi_bottom);
            mDivider.setVisibility(View.GONE);
            // The expand control is hidden only when hasMore is false and the shared
            // HistoryDataUtil.xiaozhiLocalData is empty; either more server rows or local rows
            // keep it visible.
            if (!xiaoZhiHistoryData.hasMore && CollectionUtils.isEmpty(HistoryDataUtil.xiaozhiLocalData)){
                mExPand.setVisibility(View.GONE);
            }else {
                mExPand.setVisibility(View.VISIBLE);
                mExPand.setOnClickListener(view -> onExpandClick(historyAdapter, xiaoZhiHistoryData, view));
            }
        } else {
            mDivider.setVisibility(View.VISIBLE);
            mExPand.setVisibility(View.GONE);
            mParentLayout.setBackgroundColor(Color.parseColor("#F6F7F9"));
        }
        // Both branches set the margin because a recycled row keeps its old layout params; only
        // the group's last row gets 12 dp of space below.
        if (xiaoZhiHistoryData.isXiaoZhiEnd) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mParentLayout.getLayoutParams();
            layoutParams.bottomMargin = ScreenUtils.dp2px(AppContext.getInstance().getContext(), 12f);
            mParentLayout.setLayoutParams(layoutParams);
        } else {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mParentLayout.getLayoutParams();
            layoutParams.bottomMargin = ScreenUtils.dp2px(AppContext.getInstance().getContext(), 0f);
            mParentLayout.setLayoutParams(layoutParams);
        }
        mDeleteImg.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        // The avatar starts hidden and only shows when avatarThumb is non-empty.
        mDocAvatarImg.setVisibility(View.GONE);
        // A time of 0 or less clears the text instead of leaving the previous item's value.
        if (xiaoZhiHistoryData.update_time>0){
            mTime.setText(TimeUtil.formatTime(xiaoZhiHistoryData.update_time));
        } else {
            mTime.setText("");
        }
        mTvText.setText(xiaoZhiHistoryData.title);
        if (!TextUtils.isEmpty(xiaoZhiHistoryData.avatarThumb)) {
            RequestOptions myOptions = new RequestOptions().placeholder(R.drawable.ic_news_default);
            Glide.with(AppContext.getInstance().getContext()).asBitmap().load(xiaoZhiHistoryData.avatarThumb).error(R.drawable.ic_news_default).apply(myOptions).into(mDocAvatarImg);
            mDocAvatarImg.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(xiaoZhiHistoryData.title)) {
                mTvText.setText(xiaoZhiHistoryData.title);
            }
        } else {
            mDocAvatarImg.setVisibility(View.GONE);
        }

        // Rebuilt on every bind and capturing this bind's data and showDelete; returning false
        // lets the layout's own handling continue.
        mParentLayout.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.d("lyl", "bindData:" + event.getAction());
                startX = event.getX();
                mTouchClose = false;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                Log.d("lyl", "bindData:" + event.getAction());
                // The intercept block here is set and cleared on mParentLayout, matching the call
                // in the move branch.
                mParentLayout.requestDisallowInterceptTouchEvent(false);
                endX = event.getX();
                if (mTouchClose && event.getAction() == MotionEvent.ACTION_UP) {
                    mTouchClose = false;
                    // Queued on the main looper, so the close runs after this touch dispatch.
                    new Handler(Looper.getMainLooper()).post(() -> closeHistoryPage());
                } else {
                    // Only a gesture with at most 2 px of horizontal movement counts as a tap, and
                    // taps open nothing while delete buttons are shown. The page is closed first, then the
                    // session is opened by its id.
                    if (Math.abs(endX - startX) <= 2) {
                        if (event.getAction() == MotionEvent.ACTION_UP&& !showDelete&&getAdapterPosition()>-1){
                            EventBus.getDefault().post(new MessageEvent("close_history_page", "reopen", false));
                            EventBus.getDefault().post(new HistoryEvent("xiaozhi_session_open", xiaoZhiHistoryData.id));
                            EventTracker.getInstance().track("cebianlan", "open_history", "zpqy");
                        }
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Log.d("lyl", "bindData:" + event.getAction());
                endX = event.getX();
                // With density 2.0 the threshold is -80 px: startX 300 and endX 210 give -90,
                // which arms the close; endX 250 gives -50 and disarms it.
                if (endX - startX < -40 * ScreenUtils.getInstance().getDensity()) {
                    mParentLayout.requestDisallowInterceptTouchEvent(true);
                    mTouchClose = true;
                } else {
                    mTouchClose = false;
                }
            }
            return false;
        });

        mDeleteImg.setOnClickListener(view -> {
            // The position is checked when the click happens, since the row may have left the list
            // after binding.
            if (xiaoZhiHistoryData != null && getAdapterPosition() != -1) {
                Map<String, String> map = new HashMap<>();
                map.put("ct", "del_history");
                map.put("ssid", xiaoZhiHistoryData.id);
                // ctvl is fixed to "zpqy" because every row of this holder belongs to that group.
                map.put("ctvl", "zpqy");
                EventTracker.getInstance().trackParams("cebianlan", map);

                // hasMore is passed along with the current position, so HistoryDataUtil knows
                // whether further entries remain after the delete.
                HistoryDataUtil.deleteXiaozhiHistory(xiaoZhiHistoryData.id, getAdapterPosition(), historyAdapter, xiaoZhiHistoryData.hasMore);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view);

        });
    }

    /**
     * 展开按钮点击事件
     */
    private void onExpandClick(HistoryAdapter mHistoryAdapter, XiaoZhiHistoryData xiaoZhiHistoryData, View view) {
        // Uses the holder's current position and the group's hasMore flag to load more rows.
        HistoryDataUtil.expandXiaozhiHistory(mHistoryAdapter, getAdapterPosition(), xiaoZhiHistoryData.hasMore);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);

    }

    /**
     * Posts the bare close event; the swipe gesture reaches it through the main-looper post.
     */
    public static void closeHistoryPage() {

        EventBus.getDefault().post(new MessageEvent("close_history_page"));

    }
}
