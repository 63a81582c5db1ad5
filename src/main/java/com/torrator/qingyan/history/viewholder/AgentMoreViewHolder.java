package com.torrator.qingyan.history.viewholder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.ClawAgentData.ClawData;
import com.torrator.qingyan.history.ClawChatRoute;
import com.torrator.qingyan.history.FlutterPageRoute;
import com.torrator.qingyan.history.HistoryAdapter;
import com.torrator.qingyan.history.HistoryTextGuard;
import com.torrator.qingyan.history.HistroyData;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.view.CustomRoundedCornerImageView;
import com.torrator.qingyan.view.GroupAvatarView;
import com.torrator.qingyan.view.UnreadBadgeView;

import app.ui.popup.ChatPopupHelper;

import app.dialog.LoadingDialogManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.dialog.CustomAlertDialog;

import app.util3.ToastUtils;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;

import app.logging.Logger;

public class AgentMoreViewHolder extends RecyclerView.ViewHolder {
    private final ConstraintLayout parent;
    private final CustomRoundedCornerImageView avatar;
    private final GroupAvatarView groupAvatarView;
    private final UnreadBadgeView unread;
    private final android.widget.ImageView topicBadge;
    private final TextView title;
    private final TextView subtitle;
    private final TextView time;
    private final android.widget.ImageView topIcon;

    private float endX;
    private float startX;
    private boolean touchClose;
    private boolean isLongClick;
    private boolean isShowcase;

    public AgentMoreViewHolder(View itemView) {
        super(itemView);
        parent = itemView.findViewById(R.id.cl_agent_more_parent);
        avatar = itemView.findViewById(R.id.iv_agent_more_avatar);
        groupAvatarView = itemView.findViewById(R.id.group_avatar_view);
        unread = itemView.findViewById(R.id.tv_agent_more_unread_avatar);
        topicBadge = itemView.findViewById(R.id.iv_agent_more_topic_badge);
        title = itemView.findViewById(R.id.tv_agent_more_title);
        time = itemView.findViewById(R.id.tv_agent_more_time);
        subtitle = itemView.findViewById(R.id.tv_agent_more_subtitle);
        topIcon = itemView.findViewById(R.id.iv_agent_more_top);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindData(final HistroyData assistantData,
                         final Activity activity,
                         final HistoryAdapter.onItemClick onItemClick,
                         boolean enabled,
                         final HistoryAdapter historyAdapter) {
        if (assistantData == null || assistantData.data == null) {
            return;
        }
        itemView.setAlpha(enabled ? 0.4f : 1.0f);
        final ClawData data = assistantData.data;
        boolean isGroup = data.meta_data != null && "group".equals(data.meta_data.type);

        String coverUrl = isGroup ? firstNonEmpty(data.cover, data.icon) : null;
        if (isGroup && TextUtils.isEmpty(coverUrl) && data.member_list != null && !data.member_list.isEmpty()) {
            avatar.setVisibility(View.GONE);
            groupAvatarView.setVisibility(View.VISIBLE);
            groupAvatarView.setMembers(data.member_list);
        } else {
            avatar.setVisibility(View.VISIBLE);
            groupAvatarView.setVisibility(View.GONE);
            String imageUrl = isGroup ? coverUrl : firstNonEmpty(data.cover, data.icon);
            Glide.with(AppContext.getInstance().getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .placeholder(R.drawable.shape_news_bg)
                    .error(R.drawable.ic_news_default)
                    .into(avatar);
        }

        String displayTitle = firstNonEmpty(data.title, data.name);
        title.setText(HistoryTextGuard.title(displayTitle));

        bindSubtitle(data, isGroup);

        long timeval = data.update_time > 0 ? data.update_time : data.create_time;
        time.setText(formatTime(timeval));

        bindUnread(data);
        bindTopicBadge(data);

        topIcon.setVisibility(isAgentMoreTop(data) ? View.VISIBLE : View.GONE);

        final boolean finalIsGroup = isGroup;
        parent.setOnLongClickListener(view -> {
            if (enabled) return false;
            final boolean isTop = isAgentMoreTop(data);
            final boolean isMain = isMainType(data);
            isShowcase = isShowcaseType(data);
            ChatPopupHelper.showAgentMoreMenu(activity, isTop, !isMain || isShowcase, isMain && !isShowcase,
                    parent, new ChatPopupHelper.PopupActionCallback() {
                        @Override
                        public void onRename() {
                            String conversationId = isMainType(data) ? "" : data.id;
                            trackMoreClick("重命名", conversationId, data.agent_id, data.title);
                            String name = firstNonEmpty(data.title, data.name);
                            if (isMain && !isShowcase) {
                                onItemClick.onClickRenameAgent(name, data.agent_id, true);
                            } else if (finalIsGroup) {
                                onItemClick.onClickRenameGroup(name, data.id);
                            } else {
                                onItemClick.onClickRenameAgent(name, data.id, false);
                            }
                        }

                        @Override
                        public void onDel() {
                            String conversationId = isMainType(data) ? "" : data.id;
                            trackMoreClick("删除", conversationId, data.agent_id, data.title);
                            delItem(historyAdapter, activity, onItemClick, data, finalIsGroup);
                        }

                        @Override
                        public void onAgentTop() {
                            String conversationId = isMainType(data) ? "" : data.id;
                            trackMoreClick(isTop ? "取消置顶" : "置顶", conversationId, data.agent_id, data.title);
                            if (isTop) {
                                onItemClick.cancleTopAssisant(data.id);
                            } else {
                                onItemClick.topAssisant(data.id);
                            }
                        }

                        @Override
                        public void onCreateTopic() {
                            onItemClick.onCreateTopic(firstNonEmpty(data.agent_id, data.id));
                        }
                    });
            isLongClick = true;
            return true;
        });

        parent.setOnTouchListener((view, event) -> {
            if (enabled) return false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                touchClose = false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                endX = event.getX();
                float distance = endX - startX;
                boolean ra = distance < AppConfig.getInstance().getDensity() * -40;
                if (ra) {
                    parent.requestDisallowInterceptTouchEvent(true);
                    touchClose = true;
                } else {
                    touchClose = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (isLongClick) {
                    isLongClick = false;
                    return false;
                }
                parent.requestDisallowInterceptTouchEvent(false);
                endX = event.getX();
                float absDistance = Math.abs(endX - startX);
                if (touchClose && event.getAction() == MotionEvent.ACTION_UP) {
                    touchClose = false;
                    return false;
                }
                if (absDistance <= 2 && event.getAction() == MotionEvent.ACTION_UP) {
                    gotoClawChat(activity, data, onItemClick);
                }
            }
            return false;
        });
    }

    private void bindSubtitle(ClawData data, boolean isGroup) {
        if (data.message != null && data.message.latest_message != null
                && !TextUtils.isEmpty(data.message.latest_message.content)) {
            ClawData.LatestMessage latestMessage = data.message.latest_message;
            String text = HistoryTextGuard.subtitle(latestMessage.content.replace("\n", " ").trim());
            SpannableStringBuilder sb = new SpannableStringBuilder();
            String ownerId = AppConfig.getInstance().getUserId();
            boolean hasMentionMe = isGroup && data.message.unread_count > 0
                    && latestMessage.mention_ids != null && !TextUtils.isEmpty(ownerId)
                    && latestMessage.mention_ids.contains(ownerId);
            if (hasMentionMe) {
                sb.append("[有人@我] ");
                sb.setSpan(new ForegroundColorSpan(Color.parseColor("#F3554F")), 0, "[有人@我] ".length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (isGroup && latestMessage.sender != null
                    && !"system".equals(latestMessage.sender.role)
                    && !TextUtils.isEmpty(latestMessage.sender.name)
                    && !TextUtils.equals(latestMessage.sender.id, AppConfig.getInstance().getUserId())) {
                sb.append(latestMessage.sender.name).append(": ");
            }
            sb.append(text);
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(sb);
            return;
        }
        String description = HistoryTextGuard.subtitle(data.description);
        if (TextUtils.isEmpty(description)) {
            subtitle.setVisibility(View.INVISIBLE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(description);
        }
    }

    private void bindUnread(ClawData data) {
        int unreadCount = data.message == null ? 0 : data.message.unread_count;
        unread.setUnreadCount(unreadCount);
    }

    private void bindTopicBadge(ClawData data) {
        if (data == null || data.meta_data == null) {
            topicBadge.setVisibility(View.GONE);
            return;
        }
        String type = data.meta_data.type;
        boolean isMine = isMainType(data) || "group".equals(type);
        topicBadge.setVisibility(isMine ? View.GONE : View.VISIBLE);
        if (isMine) {
            return;
        }
        if ("sub".equals(type)) {
            if (hasFeishuChannel(data)) {
                topicBadge.setImageResource(R.drawable.icon_creat_fs_topic);
            } else if (hasWeixinChannel(data)) {
                topicBadge.setImageResource(R.drawable.icon_creat_wx_topic);
            } else {
                topicBadge.setImageResource(R.drawable.icon_creat_topic);
            }
        } else if ("feishu".equals(type)) {
            topicBadge.setImageResource(R.drawable.icon_creat_fs_topic);
        } else if ("wechat".equals(type)) {
            topicBadge.setImageResource(R.drawable.icon_creat_wx_topic);
        } else {
            topicBadge.setImageResource(R.drawable.icon_creat_topic);
        }
    }

    private void delItem(HistoryAdapter historyAdapter, Activity activity, HistoryAdapter.onItemClick onItemClick,
                         ClawData data, boolean isGroup) {
        if (data == null || getAdapterPosition() == RecyclerView.NO_POSITION) return;
        final boolean isMain = isMainType(data);
        String[] msgTitle = new String[2];
        if (isShowcaseType(data)) {
            msgTitle[0] = "是否删除该内容？";
            msgTitle[1] = "删除后，该对话内容将清空，且不可恢复，是否确认删除？";
        } else if (isGroup) {
            msgTitle[0] = "是否确认删除群聊？";
            msgTitle[1] = "删除后「" + firstNonEmpty(data.title, data.name) + "」将解散，同时群聊记录将清空，且不可恢复。";
        } else if (isMain) {
            msgTitle[0] = "是否删除伙伴";
            msgTitle[1] = "删除后你们的记录将清空，且不可恢复，是否确认删除?";
        } else {
            msgTitle[0] = "是否删除话题？";
            msgTitle[1] = "删除后，该话题下的记录将清空，且不可恢复，是否确认删除？";
        }
        new CustomAlertDialog(activity).build()
                .reset()
                .setTitle(msgTitle[0])
                .setMessage(msgTitle[1])
                .setNegativeButton(R.string.cancel, R.color.text_b1, view -> {
                })
                .setPositiveButton(R.string.confirm_delete, R.color.phone_code_resend, view -> {
                    if (activity != null && activity.getFragmentManager() != null) {
                        LoadingDialogManager.getInstance().show(activity.getFragmentManager(), "正在删除");
                    }
                    deleteAgentMoreConversation(historyAdapter, onItemClick, data, isGroup);
                })
                .show();
    }

    private void deleteAgentMoreConversation(final HistoryAdapter historyAdapter,
                                             final HistoryAdapter.onItemClick onItemClick,
                                             final ClawData data,
                                             final boolean isGroup) {
        final boolean isMain = isMainType(data);
        AMRetrofitCallback<Object> callback = new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object response) {
                LoadingDialogManager.getInstance().dismiss();
                if (historyAdapter != null) {
                    int targetPosition = -1;
                    for (int i = 0; i < historyAdapter.getmHistoryDataList().size(); i++) {
                        HistroyData assistant = historyAdapter.getmHistoryDataList().get(i);
                        if (assistant != null && assistant.data != null
                                && TextUtils.equals(assistant.data.id, data.id)) {
                            targetPosition = i;
                            break;
                        }
                    }
                    if (targetPosition >= 0) {
                        historyAdapter.getmHistoryDataList().remove(targetPosition);
                        historyAdapter.notifyItemRemoved(targetPosition);
                    }
                }
                if (onItemClick != null) {
                    onItemClick.onDelClick(data.id);
                }
                if (isGroup) {
                    ToastUtils.showToastAsync("群聊已删除");
                } else if (isShowcaseType(data)) {
                    ToastUtils.showToastAsync("已删除");
                } else {
                    ToastUtils.showToastAsync(isMain ? "伙伴已删除" : "话题已删除");
                }
            }

            @Override
            public void failed(int code, String msg) {
                LoadingDialogManager.getInstance().dismiss();
                ToastUtils.showToastAsync("网络异常，请稍后重试");
            }
        };
        if (isGroup) {
            AMServer.deleteGroup(firstNonEmpty(data.group_id, data.id), callback);
        } else if (isShowcaseType(data)) {
            AMServer.deleteAgentMoreConversation(data.id, callback);
        } else if (isMain) {
            AMServer.deleteClawAgent(getDeleteAgentId(data), callback);
        } else {
            AMServer.deleteAgentMoreConversation(data.id, callback);
        }
    }

    private String getDeleteAgentId(ClawData data) {
        return data == null ? "" : firstNonEmpty(data.agent_id, data.id);
    }

    private void gotoClawChat(Activity activity, ClawData data, HistoryAdapter.onItemClick onItemClick) {
        if (activity == null || data == null || TextUtils.isEmpty(data.id)) {
            return;
        }
        boolean isGroup = data.meta_data != null && "group".equals(data.meta_data.type);
        boolean isSub = !isMainType(data) && !isGroup;
        String type = isGroup ? "群聊" : (isSub ? "话题" : "伙伴");
        String topicId = isSub ? data.id : "";
        trackListClick(isShowcaseType(data) ? "showcase" : type, topicId, data.agent_id, data.title);
        readConversation(data.id, onItemClick);

        int unreadCount = data.message == null ? 0 : data.message.unread_count;
        AppConfig.getInstance().enteringClawChat = true;
        boolean isGroupChat = data.meta_data != null && "group".equals(data.meta_data.type);
        String targetId = data.message != null ? data.message.new_history_id : null;
        Log.d("AgentMoreVH", "gotoClawChat: conversationId=" + data.id 
            + " isGroup=" + isGroupChat + " targetId=" + targetId 
            + " new_message_id=" + (data.message != null ? data.message.new_message_id : "null")
            + " unreadCount=" + unreadCount);
        if (isGroupChat) {
            FlutterPageRoute.openGroupChat(
                    activity,
                    firstNonEmpty(data.group_id, data.id),
                    firstNonEmpty(data.title, data.name),
                    targetId != null ? targetId : "");
        } else {
            String agentId = firstNonEmpty(data.agent_id, firstNonEmpty(data.assistant_id, "69a8eb8b07d52ba3d6ba0baf"));
            boolean isTopic = !isMainType(data);
            boolean isShowcase = isShowcaseType(data);
            String chatTab = data.meta_data != null ? data.meta_data.claw_type : null;
            ClawChatRoute.open(
                    activity,
                    agentId,
                    data.id,
                    false,
                    isTopic,
                    targetId,
                    isShowcase,
                    chatTab);
        }
        if (data.message != null) {
            data.message.new_message_id = null;
            data.message.new_history_id = null;
        }
        HashMap<String, String> p = new HashMap<>();
        p.put("ct", "sdbar_claw_click");
        p.put("ctid", data.id);
        Analytics.getInstance().sendClickWithParams("cebianlan", p);
    }

    /**
     * 消息列表 item 点击埋点（ct=message_list_click）。
     * ctvl: 伙伴/群聊/话题/showcase
     * ctid: 话题写 id；伙伴、群聊、showcase 写 ""
     * asid: 点击该项的 agent_id（为空时传 ""）
     * pd: 固定 "agent"
     * extra: item 对应的话题/agent 的 title
     */
    private void trackListClick(String ctvl, String ctid, String asid, String extra) {
        HashMap<String, String> p = new HashMap<>();
        p.put("md", "message");
        p.put("ct", "message_list_click");
        p.put("ctvl", ctvl);
        p.put("ctid", ctid == null ? "" : ctid);
        p.put("asid", asid == null ? "" : asid);
        p.put("pd", "agent");
        p.put("extra", extra);
        Analytics.getInstance().sendClickWithParams("home", p);
    }

    /**
     * 消息列表 more/长按菜单点击埋点（ct=message_more_click）。
     * ctvl: 重命名/删除/置顶/取消置顶
     * ctid: 非伙伴类型写对象 id，伙伴类型写 ""
     * asid: 对象所属 agent
     * pd: 固定 "agent"
     * extra: 对象 title
     */
    private void trackMoreClick(String ctvl, String ctid, String asid, String extra) {
        HashMap<String, String> p = new HashMap<>();
        p.put("md", "message");
        p.put("ct", "message_more_click");
        p.put("ctvl", ctvl);
        p.put("ctid", ctid == null ? "" : ctid);
        p.put("asid", asid == null ? "" : asid);
        p.put("pd", "agent");
        p.put("extra", extra);
        if (isShowcase) {
            p.put("pds", "showcase");
        }
        Analytics.getInstance().sendClickWithParams("home", p);
    }

    private void readConversation(String conversationId, HistoryAdapter.onItemClick onItemClick) {
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }
        if (onItemClick != null) {
            onItemClick.refreshHistory();
        }
        try {
            AMServer.assistantRead(conversationId, new AMRetrofitCallback<Object>() {
                @Override
                public void success(Object data) {
                }

                @Override
                public void failed(int code, String msg) {
                    Logger.e("AgentMoreViewHolder", "assistantRead failed: " + code + msg);
                }
            });
        } catch (Exception e) {
            // ignore
        }
    }

    private String formatTime(long timestamp) {
        if (timestamp <= 0) {
            return "";
        }
        if (timestamp < 100000000000L) {
            timestamp = timestamp * 1000;
        }
        Calendar timeCal = Calendar.getInstance();
        timeCal.setTimeInMillis(timestamp);
        Calendar nowCal = Calendar.getInstance();
        Date date = new Date(timestamp);
        if (timeCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)
                && timeCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)) {
            return new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        if (timeCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)) {
            return new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(date);
        }
        return new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(date);
    }

    private String firstNonEmpty(String first, String second) {
        return !TextUtils.isEmpty(first) ? first : (TextUtils.isEmpty(second) ? "" : second);
    }

    private boolean isAgentMoreTop(ClawData data) {
        if (data == null) return false;
        if (data.status == 100) return true;
        return data.meta_data != null && data.meta_data.is_top;
    }

    private static boolean isMainType(ClawData data) {
        if (data == null || data.meta_data == null) return true;
        String type = data.meta_data.type;
        return TextUtils.isEmpty(type) || "main".equals(type) || isShowcaseType(data);
    }

    private static boolean isShowcaseType(ClawData data) {
        return data != null && data.meta_data != null && "showcase".equalsIgnoreCase(data.meta_data.type);
    }

    private boolean hasFeishuChannel(ClawData data) {
        return data != null && data.fei_shu_channel != null && data.fei_shu_channel.is_bind;
    }

    private boolean hasWeixinChannel(ClawData data) {
        if (data == null || data.weixin_channel == null) return false;
        ClawData.WeixinChannel channel = data.weixin_channel;
        return !TextUtils.isEmpty(channel.status)
                || !TextUtils.isEmpty(channel.ilink_bot_id)
                || !TextUtils.isEmpty(channel.qrcode_img_content);
    }
}
