/*
 * Binds one assistant conversation of the history list and handles taps, long presses, deletion
 * and swipe-to-close on it. bindData sets the highlight for the current conversation, the
 * edit-mode checkbox, the unread dot, the replying label, the avatar, and the time and category
 * text, then installs listeners that capture the bound item. A short tap either toggles the
 * checkbox in edit mode or marks an unread subscription as read and opens the conversation through
 * gotoDetail. A long press opens an action menu whose delete entry ends in delItem and a
 * confirmation dialog. The isLongClick flag and the touch fields are shared across the gestures on
 * this holder.
 */
package com.torrator.qingyan.history.viewholder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.bean.history.XiaoZhiHistoryData;
import com.torrator.qingyan.history.HistoryAdapter;
import com.torrator.qingyan.history.HistoryConversationNavigator;
import com.torrator.qingyan.history.HistoryDataUtil;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.history.HistorySubscribeReadReporter;
import com.torrator.qingyan.history.HistoryTextGuard;
import com.torrator.qingyan.history.HistroyData;
import com.torrator.qingyan.ChatEvent;

import app.ui.popup.ChatPopupHelper;

import app.dialog.LoadingDialogManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.CustomAlertDialog;

import app.util3.ThemeUtils;
import app.util3.AgentTypeChecker;
import app.util3.DateTimeUtils;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;

import org.greenrobot.eventbus.EventBus;

import app.logging.Logger;

public class BotViewHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "HistoryViewHolder ";
    /**
     * The image badge beside the avatar. It is shown for text-to-image answers and hidden
     * otherwise.
     */
    private final ImageView mImgText;
    private final TextView mCategoryName;
    public ImageView mIconImg;
    public View mIconUnread;
    public TextView mTvText;
    public RelativeLayout mTextLayout;
    private ImageView checkBox;
    private ImageView mIvFlag;
    private ImageView mIconVideo;
    private final ImageView mPromtTag;
    private LinearLayout mParentLayout;
    private TextView mTime;
    private final TextView misReading;

    public BotViewHolder(View itemView) {
        super(itemView);
        mTvText = itemView.findViewById(R.id.tv_history_item_text);
        checkBox = itemView.findViewById(R.id.checkbox);
        mTextLayout = itemView.findViewById(R.id.ll_history_text_item);
        mIconImg = itemView.findViewById(R.id.iv_history_img);
        mIconVideo = itemView.findViewById(R.id.iv_history_video);
        mParentLayout = itemView.findViewById(R.id.ll_xiaozhi_parent);
        mTime = itemView.findViewById(R.id.tv_history_time);
        mCategoryName = itemView.findViewById(R.id.tv_history_category);
        mImgText = itemView.findViewById(R.id.iv_text_img);
        mPromtTag = itemView.findViewById(R.id.iv_prompt_tag);
        mIconUnread = itemView.findViewById(R.id.iv_unread);
        // The label shown while the conversation's status is non-zero.
        misReading = itemView.findViewById(R.id.tv_isreplying);
        mIvFlag = itemView.findViewById(R.id.iv_flag);
    }

    /**
     * Set by the long-press menu so that the UP ending that press is not also handled as a tap.
     */
    private boolean isLongClick;

    /**
     * Flags a pending unread subscription in the shared config before the position check and
     * before the user confirms. The analytics page is "detail" or "cebianlan" depending on where
     * the list is shown. The dialog appears only when a callback exists and allows deleting this
     * id. The adapter position is read again inside the confirm handler, because the row may have
     * moved while the dialog was open.
     */
    private void delItem(HistoryAdapter adapter, Activity activity, boolean isFromDetail, HistoryAdapter.onItemClick onItemClick, XiaoZhiHistoryData item) {
        if (item == null) {
            return;
        }
        if (item.subscribeIsRead != null && !item.subscribeIsRead) {
            AppConfig.getInstance().hasUnreadSubscribe = true;
        }
        int adapterPosition = getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("ct", "del_history");
        params.put("ssid", item.id);
        params.put("ctvl", "assistant_" + item.assistant_id);
        if (isFromDetail) {//详情页
            Analytics.getInstance().sendClickWithParams("detail", params);
        } else {//侧边栏
            Analytics.getInstance().sendClickWithParams("cebianlan", params);
        }
        if (null != onItemClick && onItemClick.canDelete(item.id)) {
            new CustomAlertDialog(activity).build().reset()
                    .setTitle(HistoryDataUtil.getDeleteConfirmTitle(1, activity))
                    .setNegativeButton(R.string.cancel, R.color.text_b1, v -> {
                    })
                    .setPositiveButton(R.string.confirm_delete, R.color.phone_code_resend, (v -> {
                        if (null != activity && null != activity.getFragmentManager()) {
                            // The loading dialog is shown only when the activity and its fragment
                            // manager are present, but the delete request runs either way.
                            LoadingDialogManager.getInstance().show(activity.getFragmentManager(), "正在删除");
                        }
                        HistoryDataUtil.deleteBotHistory(item.id, item.assistant_id, getAdapterPosition(), adapter, isFromDetail, onItemClick);
                    }))
                    .show();
        }
    }

    /**
     * These static helpers give the anonymous menu callback and outside callers access to private
     * members of a given holder.
     */
    public static LinearLayout getParentLayout(BotViewHolder botViewHolder) {
        return botViewHolder.mParentLayout;
    }

    /**
     * The visible text is the guarded title, but the check uses the raw title. A title that starts
     * with a full-width bracket is shifted 1 dp to the left, which is 3 px at density 3. Other
     * titles reset the offset to 0, so a recycled row does not keep the shift.
     */
    public static void fixTitle(TextView titleView, String title) {
        titleView.setText(HistoryTextGuard.title(title));
        if (title != null && title.startsWith("【")) {
            titleView.setTranslationX(-TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    titleView.getResources().getDisplayMetrics()));
        } else {
            titleView.setTranslationX(0f);
        }
    }

    public static void setLongClick(BotViewHolder botViewHolder, boolean b) {
        botViewHolder.isLongClick = b;
    }

    /**
     * subscribeIsRead holds the read state from before the tap, because the touch handler has
     * already marked the item read. The PPT mode falls back to an empty string when there is no
     * meta data.
     */
    private void gotoDetail(XiaoZhiHistoryData item, Activity activity, boolean isFromDetail,
                            HistoryAdapter.onItemClick onItemClick, Boolean subscribeIsRead) {
        if (item == null) {
            return;
        }
        if (isFromDetail) {
            Analytics.getInstance().sendClickWithValue("detail", "open_history", "assistant_" + item.assistant_id);
        } else {
            Analytics.getInstance().sendClickWithValue("cebianlan", "open_history", "assistant_" + item.assistant_id);
        }
        JSONObject bundle = new JSONObject();
        try {
            String currentPPTMode = item.metaData != null ? item.metaData.chatModel : "";
            bundle.put("key", "assistant_" + item.assistant_id);
            bundle.put("id", item.id);
            //关注收藏
            if (item.subscribeId != null) {
                bundle.put("subscribe_id", item.subscribeId);
                bundle.put("subscribe_is_read", subscribeIsRead);
                if (onItemClick != null) {
                    onItemClick.refreshHistory();
                }

            }
            String subscribeId = item.subscribeId != null ? item.subscribeId : null;
            Assistant assistant = item.assistant;
            // The descriptive keys are written only when an assistant object is present, so
            // without one the bundle holds just the key, the id and any subscription fields.
            if (null != assistant) {
                bundle.put("title", assistant.getName());
                bundle.put("avatar", item.assistant.getAvatar());
                bundle.put("greeting", "");
                bundle.put("page_type", "xiaozhi");
                bundle.put("role_id", "");
                bundle.put("bot", "assistant_" + item.assistant_id);
                bundle.put("botFrom", "history");
                bundle.put("model_version", item.model_version);
                bundle.put("assistant_id", item.assistant_id);
                bundle.put("from_source", "history");
                // The mode is added only when the navigator reports that the legacy path applies.
                if (HistoryConversationNavigator.shouldUseLegacy(currentPPTMode)) {
                    bundle.put("current_pptmode", currentPPTMode);
                }
                if (null != item.assistant) {
                    bundle.put("description", item.assistant.getDescription());
                    bundle.put("enabled", item.assistant.getEnabled());
                    bundle.put("hit", item.assistant.getHit());
                    bundle.put("scope", item.assistant.getScope());
                    bundle.put("sharable", item.assistant.getSharable());
                    bundle.put("show_msg", item.assistant.getShow_msg());
                    bundle.put("show_status", item.assistant.getShow_status());
                    bundle.put("user_nickname", item.assistant.getUser_nickname());
                    bundle.put("name", item.assistant.getName());
                }
            }
            // Inside the detail page the callback opens the conversation, and it receives the
            // subscription id only if that subscription was unread before the tap. Elsewhere the
            // navigator opens it and is handed a runnable that posts the bundle as a detail event.
            // A JSON error skips all navigation.
            if (isFromDetail
                    && null != onItemClick) {
                if (subscribeId != null && subscribeIsRead != null && !subscribeIsRead) {
                    onItemClick.onClick(item.id, subscribeId, currentPPTMode);
                } else {
                    onItemClick.onClick(item.id, null, currentPPTMode);
                }

            } else {
                HistoryConversationNavigator.open(activity, item.assistant_id, item.id, currentPPTMode,
                        () -> EventBus.getDefault().post(new HistoryEvent("history_record_to_bot_details", bundle.toString())));
            }
        } catch (JSONException ignored) {
        }

    }

    public static void deleteItemOf(BotViewHolder botViewHolder, HistoryAdapter adapter, Activity activity, boolean isFromDetail, HistoryAdapter.onItemClick onItemClick, XiaoZhiHistoryData item) {
        botViewHolder.delItem(adapter, activity, isFromDetail, onItemClick, item);
    }

    private boolean mTouchClose;
    private float startX, endX;

    @SuppressLint("ClickableViewAccessibility")
    public void bindData(HistroyData data, boolean showCheckBtn, HistoryAdapter historyAdapter, Activity activity, boolean isDialogHistory, HistoryAdapter.onItemClick itemClick) {
        int adapterPosition = getAdapterPosition();
        // A holder without a position, or data without a history entry, binds nothing.
        if (data == null || data.xiaoZhiHistoryData == null || adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        boolean isDarkMode = ThemeUtils.isDarkMode();
        if (isDarkMode) {
            checkBox.setBackgroundResource(R.drawable.bg_history_checkbox_dark);
        } else {
            checkBox.setBackgroundResource(R.drawable.bg_history_checkbox);
        }

        XiaoZhiHistoryData item = data.xiaoZhiHistoryData;

        mIconVideo.setVisibility(View.GONE);
        String currentChatId = AppConfig.getInstance().currentConversationId;
        // The row counts as current when the configured conversation id is not empty and equals
        // either the item id or its conversation id.
        boolean isChecked = !TextUtils.isEmpty(currentChatId) && (TextUtils.equals(currentChatId, item.id) || TextUtils.equals(currentChatId, item.conversationId));
        if (isChecked) {
            mTextLayout.setBackgroundResource(isDarkMode ? R.drawable.shape_history_item_bg_current_dark : R.drawable.shape_history_item_bg_current);
        } else {
            mTextLayout.setBackgroundResource(R.drawable.select_history_item_bg);
        }

        checkBox.setVisibility(showCheckBtn ? View.VISIBLE : View.GONE);
        checkBox.setSelected(data.checked);
        mIconImg.setVisibility(View.GONE);
        // The dot shows only for an explicit false; a null read state hides it.
        mIconUnread.setVisibility(item.subscribeIsRead != null && !item.subscribeIsRead ? View.VISIBLE : View.GONE);
        misReading.setVisibility(item.status == 0 ? View.GONE : View.VISIBLE);

        // The avatar appears only when there is a non-empty URL and the assistant is not a special
        // one. With an avatar, the image badge is INVISIBLE rather than GONE for non-image
        // answers, so it keeps its space; without an avatar both views are GONE.
        if (item.assistant != null && !TextUtils.isEmpty(item.assistant.getAvatar())
                && !AgentTypeChecker.isSpecialAssistant(item.assistant_id)) {
            Glide.with(AppContext.getInstance().getContext()).load(item.assistant.getAvatar())
                    .placeholder(R.drawable.shape_round_bg)
                    .apply(new RequestOptions().transforms(new FitCenter(), new RoundedCorners(ScreenUtils.dpToPx(11))))
                    .error(R.drawable.shape_round_bg).into(mIconImg);
            mIconImg.setVisibility(View.VISIBLE);
            mIconImg.setBackgroundResource(R.drawable.shape_round_bg);

            if ("text2img".equals(item.answer_type)) {
                mImgText.setVisibility(View.VISIBLE);
            } else {
                mImgText.setVisibility(View.INVISIBLE);
            }

        } else {
            mIconImg.setVisibility(View.GONE);
            mImgText.setVisibility(View.GONE);
        }
        mPromtTag.setVisibility(View.GONE);
        // For these items the plus-model flag on the shared item is overwritten from the current
        // app setting at every bind.
        if (item.is4o) {
            item.if_plus_model = AppConfig.getInstance().isPlusModel();
        }

        // In dialog history the formatted time takes the category slot. In the side list the time
        // goes to its own view and the category shows the assistant name. A zero or negative time
        // leaves the text empty.
        if (isDialogHistory) {
            if (item.update_time > 0) {
                mCategoryName.setText(DateTimeUtils.formatTimestamp(item.update_time));
            } else {
                mCategoryName.setText("");
            }
        } else {
            mIvFlag.setVisibility(View.GONE);
            if (item.update_time > 0) {
                mTime.setText(DateTimeUtils.formatTimestamp(item.update_time));
            } else {
                mTime.setText("");
            }
            if (null != item.assistant && !TextUtils.isEmpty(item.assistant.getName())) {
                mCategoryName.setText(item.assistant.getName());
            } else {
                mCategoryName.setText("");
            }
        }

        mParentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // In edit mode the long press is left unconsumed and no menu appears.
                if (showCheckBtn) {
                    return false;
                }
                //显示可长按的popupwindow
                ChatPopupHelper.showAgentActionMenu(activity, false, BotViewHolder.getParentLayout(BotViewHolder.this), true, isDialogHistory, new ChatPopupHelper.PopupActionCallback() {
                    @Override
                    public void onBatchOperate() {
                        HistoryEvent emitterCheckBoxVisible = new HistoryEvent("history_switch_edit_state", isDialogHistory);
                        emitterCheckBoxVisible.isEditState = true;
                        EventBus.getDefault().post(emitterCheckBoxVisible);
                    }

                    @Override
                    public void onDel() {
                        deleteItemOf(BotViewHolder.this, historyAdapter, activity, isDialogHistory, itemClick, item);
                    }

                    @Override
                    public void onRename() {
                        itemClick.onClickRename(item);
                    }
                });
                // Marks the press so the release is skipped, and returns true to consume the long
                // click.
                setLongClick(BotViewHolder.this, true);
                return true;
            }
        });
        mParentLayout.setOnTouchListener((v, event) -> {
            //ACTION_DOWN
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Logger.i("lyl", "bindData:" + event.getAction());
                startX = event.getX();
                mTouchClose = false;
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // The release after a menu long press only clears the flag.
                if (isLongClick) {
                    isLongClick = false;
                    return false;
                }
                Logger.i("lyl", "bindData:" + event.getAction());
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
                // A tap is an UP whose horizontal movement is at most 2 px. In edit mode it flips
                // the stored checked state from what the checkbox currently shows, then notifies
                // the callback so the selection can be counted.
                if (moveX <= 2 && event.getAction() == MotionEvent.ACTION_UP) {
                    int tapPosition = getAdapterPosition();
                    if (showCheckBtn) {

                        data.checked = !checkBox.isSelected();
                        checkBox.setSelected(data.checked);
                        itemClick.onClickCheckItem();
                    } else {
                        if (tapPosition > -1) {
                            Boolean subscribeIsRead = item.subscribeIsRead;
                            //点击已关注的未读数据
                            if (subscribeIsRead != null && !subscribeIsRead) {
                                item.subscribeIsRead = true;
                                historyAdapter.notifyItemChanged(tapPosition);
                                HistorySubscribeReadReporter.markRead(item.subscribeId, item.id);
                            }

                            gotoDetail(item, activity, isDialogHistory, itemClick, subscribeIsRead);
                        }
                    }
                }
                return false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                endX = event.getX();
                float moveX = endX - startX;
                // Dragging left more than 40 dp, for example below -120 px at density 3, stops the
                // parent from intercepting and arms the close on UP. A smaller or rightward drag
                // disarms it.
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
        // The title is applied last, after every other field of the row has been set.
        fixTitle(mTvText, item.title);
    }
}
