/*
 * Binds one video history row and wires its actions. bindData fills the title, loads the cover
 * with Glide under a center-crop and rounded-corner transform, and picks a flag icon. It then
 * shows either the update time with the download/share menu or a progress text, depending on
 * whether the item is finished. The mTouchClose value passed to bindData switches the row into
 * delete mode: the action menu hides and the delete button shows. Tapping delete logs an analytics
 * event and opens a confirmation dialog. Its confirm button shows a loading dialog and calls
 * HistoryQingyingDataUtil.deleteVideoHistory with the row's position at that moment.
 */
package com.torrator.qingyan.history.viewholder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.video.qingying.QingyingItem;
import com.torrator.qingyan.history.HistoryQingYingAdapter;
import com.torrator.qingyan.history.HistoryQingyingDataUtil;
import com.torrator.qingyan.history.QingyingHistroyData;

import java.util.HashMap;
import java.util.Map;

import app.util3.Analytics;
import app.util3.ViewExtKt;
import app.util3.AppContext;
import app.util3.DateTimeUtils;

import app.util.ScreenUtils;

import app.dialog.CustomAlertDialog;
import app.dialog.LoadingDialogManager;
import app.drawable.RoundCornerDrawable;
import app.ui.popup.RoundedBorderTransformation;

public class VideoViewHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "VideoViewHolder ";
    private LinearLayout mParentLayout;
    private View mLayoutVideoContentRoot;

    public RelativeLayout mTextLayout;
    public TextView mTvHistoryTitle;
    private TextView mTvHistoryTime;
    private final TextView mTvHistoryDesc;
    private View mLayoutOpMenu;
    private ImageView mIvDownload;
    private ImageView mIvShare;
    public RelativeLayout mLayoutDeleteImg;

    private ImageView mIvDelete;
    private View mLayoutImg;
    public ImageView mIconImg;
    private ImageView mIvImgPlayIcon;


    private ImageView mIconFlag;
    private boolean mTouchClose;
    private float startX;
    private float endX;

    /**
     * Child views are looked up once here and reused on every bind of a recycled holder.
     */
    public VideoViewHolder(View itemView) {
        super(itemView);
        mParentLayout = itemView.findViewById(R.id.ll_xiaozhi_parent);
        mTextLayout = itemView.findViewById(R.id.ll_history_text_item);
        mLayoutVideoContentRoot = itemView.findViewById(R.id.ll_video_content);
        mTvHistoryTitle = itemView.findViewById(R.id.tv_history_item_text);
        mTvHistoryTime = itemView.findViewById(R.id.tv_history_time);
        mTvHistoryDesc = itemView.findViewById(R.id.tv_history_desc);
        mLayoutOpMenu = itemView.findViewById(R.id.layout_op);
        mIvDownload = itemView.findViewById(R.id.iv_history_download);
        ViewExtKt.expandTouchArea(mIvDownload, 12.0F);

        mIvShare = itemView.findViewById(R.id.iv_history_share);
        ViewExtKt.expandTouchArea(mIvShare, 12.0F);
        mLayoutDeleteImg = itemView.findViewById(R.id.ll_history_delete);
        mIvDelete = itemView.findViewById(R.id.iv_delete);

        mLayoutImg = itemView.findViewById(R.id.layout_history_img);
        mIconImg = itemView.findViewById(R.id.iv_history_img);

        mIvImgPlayIcon = itemView.findViewById(R.id.iv_history_icon);

        mIconFlag = itemView.findViewById(R.id.iv_history_flag);

    }

    /**
     * Static accessor for the private play icon, used from the Glide listener in bindData.
     */
    public static ImageView getPlayIconView(VideoViewHolder videoViewHolder) {
        return videoViewHolder.mIvImgPlayIcon;
    }

    /**
     * The view argument is not read. itemClick is called without a null check, unlike in the
     * download and share handlers, so it must be non-null when the row is tapped.
     */
    public static void dispatchItemClick(HistoryQingYingAdapter.onItemClick itemClick, QingyingItem item,
                                         View view) {
        itemClick.onClickItem(item);
    }

    /**
     * Returns early when the item is null or the holder has no adapter position, which happens
     * once its row has been removed and layout has not caught up. The analytics event name depends
     * on whether the list is the dialog history.
     */
    private void handleDeleteClick(QingyingItem qingyingItem, boolean isDailogHistroy,
                                   HistoryQingYingAdapter historyAdapter, Activity activity,
                                   HistoryQingYingAdapter.onItemClick itemClick, View view) {
        if(qingyingItem == null) {
            return;
        }
        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("ct", "del_history");
        params.put("ssid", qingyingItem.getId());
        if (!isDailogHistroy) {
            Analytics.getInstance().sendPerfWithParams("cebianlan", params);
        } else {
            Analytics.getInstance().sendPerfWithParams("detail", params);
        }
        showDeleteConfirmDialog(historyAdapter, activity, isDailogHistroy, itemClick, qingyingItem);
    }

    /**
     * Fills the row from a video history row and sets every listener again, so each one captures
     * this bind's item. A holder with no adapter position returns early and keeps its previous
     * content. The row must carry a non-null qingyingItem, since it is dereferenced unchecked;
     * marker rows have none.
     */
    public void bindData(QingyingHistroyData qingyingHistroyData, boolean mTouchClose,
                         HistoryQingYingAdapter historyAdapter, Activity mCtx,
                         boolean isDailogHistroy, HistoryQingYingAdapter.onItemClick itemClick) {
        int mPos = getAdapterPosition();
        if (qingyingHistroyData == null || mPos == -1) {
            return;
        }
        QingyingItem qingyingItem = qingyingHistroyData.qingyingItem;
        mTvHistoryTitle.setText(qingyingItem.getTitle());
        String coverUrl = qingyingItem.getCoverUrl();
        // The cover request and the flag icon are set only when a cover URL exists; otherwise the
        // cover block is hidden.
        if (!TextUtils.isEmpty(coverUrl)) {
            mLayoutImg.setVisibility(View.VISIBLE);
            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.ic_qingyin_history_placeholder);
            // Glide is bound to the application context, so the request is not cancelled with the
            // activity. One placeholder covers both loading and error, and the corner radius is
            // 12dp converted to pixels for this screen.
            Glide.with(AppContext.getInstance().getContext())
                    .asBitmap()
                    .load(coverUrl)
                    .placeholder(R.drawable.ic_qingyin_history_placeholder)
                    .error(R.drawable.ic_qingyin_history_placeholder)
                    .apply(requestOptions)
                    .transform(new MultiTransformation<>(new CenterCrop(), new RoundedBorderTransformation(ScreenUtils.dp2px(mCtx, 12.0F), 0, 0, 0.0F)))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // After a successful load, the play icon follows the finished state; a
                            // failed load always shows it.
                            if (qingyingItem.isFinished()) {
                                VideoViewHolder.getPlayIconView(VideoViewHolder.this).setVisibility(View.VISIBLE);
                            } else {
                                mIvImgPlayIcon.setVisibility(View.GONE);
                            }
                            // Returning false lets Glide still put the bitmap, or the error
                            // drawable in onLoadFailed, into mIconImg.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                            VideoViewHolder.getPlayIconView(VideoViewHolder.this).setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .into(mIconImg);
            int resId = R.drawable.icon_text_2_video;
            // isImage2Video selects the alternate flag drawable; every other item keeps the
            // default one.
            if (qingyingItem.isImage2Video()) {
                resId = R.drawable.icon_img_2_video;
            }

            // The flag bitmap is decoded from resources on each bind and wrapped with the same
            // 12dp corner radius as the cover.
            Bitmap bitmap = BitmapFactory.decodeResource(mCtx.getResources(), resId);
            RoundCornerDrawable roundedBitmapDrawable = new RoundCornerDrawable(mCtx, bitmap, ScreenUtils.dp2px(mCtx, 12.0F));
            mIconFlag.setImageDrawable(roundedBitmapDrawable);

        } else {
            mLayoutImg.setVisibility(View.GONE);
        }

        // Finished items show the formatted update time and, outside delete mode, the
        // download/share menu. Unfinished items hide both and show the plan text instead.
        if (qingyingItem.isFinished()) {
            mTvHistoryTime.setVisibility(View.VISIBLE);
            // This reads the mTouchClose parameter, not the field of the same name.
            mLayoutOpMenu.setVisibility(mTouchClose ? View.GONE : View.VISIBLE);
            mTvHistoryDesc.setVisibility(View.GONE);
            mTvHistoryTime.setText(DateTimeUtils.formatTimestamp(qingyingItem.getUpdated_at()));
        } else {
            mTvHistoryTime.setVisibility(View.GONE);
            mLayoutOpMenu.setVisibility(View.GONE);
            mTvHistoryDesc.setVisibility(View.VISIBLE);
            mTvHistoryDesc.setText(qingyingItem.getPlan());
        }


        // Delete mode shows the delete button on every row, finished or not.
        mLayoutDeleteImg.setVisibility(mTouchClose ? View.VISIBLE : View.GONE);


        itemView.setOnClickListener(view -> VideoViewHolder.dispatchItemClick(itemClick, qingyingItem, view));
        mIvDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qingyingItem == null) {
                    return;
                }
                if (itemClick == null) {
                    return;
                }
                itemClick.onDownload(qingyingItem);
            }
        });
        mIvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qingyingItem == null) {
                    return;
                }
                if (itemClick == null) {
                    return;
                }
                itemClick.onShare(qingyingItem);
            }
        });
        // While the item is processing, the delete button is disabled and shows the unenabled
        // icon, so the confirmation dialog cannot be opened.
        mLayoutDeleteImg.setEnabled(!qingyingItem.isProcessing());
        mIvDelete.setImageResource(qingyingItem.isProcessing() ? R.drawable.ic_history_delete_unenabled : R.drawable.ic_history_delete);
        mLayoutDeleteImg.setOnClickListener(view -> handleDeleteClick(qingyingItem, isDailogHistroy, historyAdapter, mCtx, itemClick, view));
    }

    /**
     * Cancel only closes the dialog. Confirm closes it, shows the loading dialog through the
     * activity's platform FragmentManager and then starts the delete; deleteVideoHistory dismisses
     * that loading dialog when the request finishes.
     */
    public final void showDeleteConfirmDialog(HistoryQingYingAdapter historyAdapter, Activity mCtx,
                                              boolean isDailogHistroy,
                                              HistoryQingYingAdapter.onItemClick mOnItemClick,
                                              QingyingItem qingyingItem) {
        final CustomAlertDialog dialog = new CustomAlertDialog(mCtx)
                .build();
        dialog.setMessage("该历史记录删除后无法找回\n是否确认删除？").setNegativeButton("取消", R.color.dark_mode_cancel_color,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        })
                .setPositiveButton("确认删除", R.color.dark_mode_confirm_color, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        LoadingDialogManager.getInstance().show(mCtx.getFragmentManager(), "正在删除");
                        // The position is read at confirm time, not at bind time, so rows inserted
                        // or removed since binding are taken into account.
                        HistoryQingyingDataUtil.deleteVideoHistory(qingyingItem, getAdapterPosition(),
                                historyAdapter, isDailogHistroy,
                                mOnItemClick);

                    }
                }).show();
    }


}
