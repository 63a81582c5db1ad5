/*
 * Paints a pinned section header over a RecyclerView that uses a LinearLayoutManager. Each
 * onDrawOver walks back from the first visible position through HeaderTitleProvider to find the
 * current section title, and skips drawing while that header row is fully on screen. Otherwise it
 * configures one inflated header view, never attached to the list, for the title, edit mode and
 * dark mode. The view is measured to the parent width and mHeaderHeight, rendered into a cached
 * bitmap, and drawn shifted up as the next header row arrives. The drawn title is kept so
 * handleClick can route taps to the listeners, and the setters only store state that later draws
 * and clicks read.
 */
package com.torrator.qingyan.history;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;

import app.util3.ThemeUtils;

/**
 * 实现列表悬浮吸顶功能。
 * 通过 {@link HeaderTitleProvider} 提供分组标题项的标题（非标题项返回 null）。
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Returns a non-null title only at header positions; the backward section search and the
     * forward next-header scan both stop at the first non-null result.
     */
    private final HeaderTitleProvider mProvider;
    private final Paint mBgPaint = new Paint();
    /**
     * Created lazily by ensureHeaderView on the first draw that needs it and reused for every
     * section; because it is inflated without attaching, it is measured, laid out and drawn by
     * hand.
     */
    private View mHeaderView;
    /**
     * -1 means unset; applyHeaderPaddingIfNeeded changes the inflated padding only once both
     * values are zero or more.
     */
    private int mHeaderPaddingStart = -1;
    private int mHeaderPaddingEnd = -1;

    /**
     * Pixel height used for the exact measure spec, the background rectangle, the push-up
     * threshold and the vertical bound in handleClick.
     */
    private final int mHeaderHeight;

    private TextView mHeaderTitle;
    private TextView mHeaderText;
    private ImageView mHeaderIcon;

    private ImageView mHeaderArrow;

    /**
     * Parent of mHeaderText. Its left edge separates a title tap from an action tap in
     * handleClick, and its right and bottom become the anchor passed to onHeaderActionClick.
     */
    private View mActionLayout;
    /**
     * At four or more, the isClawAgentTitle section hides its action and handleClick swallows taps
     * on it.
     */
    private int mClawAgentCount = 0;
    /**
     * Cleared once the section search in onDrawOver runs and set only just before a header is
     * drawn; the earlier early returns in onDrawOver leave it unchanged.
     */
    private String mCurrentStickyTitle;
    /**
     * Sets the arrow rotation: 0 degrees when true, 180 when false.
     */
    private boolean mAgentMoreExpanded = true;

    /**
     * Off-screen bitmap and its canvas, reused across frames; they are rebuilt, with the old
     * bitmap recycled first, only when the measured header size changes.
     */
    private Canvas mSoftwareCanvas;
    private Bitmap mHeaderBitmap;

    /**
     * Null means the color resource R.color.background is read on every draw.
     */
    private Integer mStickyBackgroundColor;

    private boolean mEditMode = false;

    private OnStickyHeaderCancelListener mCancelListener;
    private OnStickyHeaderClickListener mClickListener;
    private OnStickyHeaderToggleListener mToggleListener;

    /**
     * 吸顶区域是否绘制不透明底色（与 mStickyBackgroundColor 配合）。
     * false 时仅绘制 Header 内容，透出 RecyclerView 原有背景。
     */
    private boolean mDrawStickyBackground = true;

    /**
     * Called once per scanned position on every draw, backward from the first visible item to the
     * nearest header and forward to the next one.
     */
    public interface HeaderTitleProvider {
        /**
         * 获取该位置分组标题项的标题。
         *
         * @param position item 绝对位置
         * @return 标题文字，非标题项返回 null
         */
        String getHeaderTitle(int position);
    }

    public interface OnStickyHeaderCancelListener {
        void onCancelEditClick();
    }

    /**
     * x and y are the action layout's right and bottom in header coordinates, or the header width
     * and height when there is no action layout.
     */
    public interface OnStickyHeaderClickListener {
        void onHeaderActionClick(String headerTitle, int x, int y);
    }

    /**
     * Fired for a tap left of the action layout on the isAgentMoreTitle section.
     */
    public interface OnStickyHeaderToggleListener {
        void onToggleExpand();
    }

    /**
     * headerHeight is in pixels, since it goes straight into MeasureSpec values and canvas
     * coordinates.
     */
    public StickyHeaderDecoration(HeaderTitleProvider provider, int headerHeight) {
        this.mProvider = provider;
        this.mHeaderHeight = headerHeight;
        mBgPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Run before every measure so that padding given through setHeaderHorizontalPadding applies
     * whether it was set before or after the header was inflated; top and bottom padding are kept.
     */
    private void applyHeaderPaddingIfNeeded() {
        if (mHeaderView != null && mHeaderPaddingStart >= 0 && mHeaderPaddingEnd >= 0) {
            mHeaderView.setPadding(mHeaderPaddingStart, mHeaderView.getPaddingTop(),
                    mHeaderPaddingEnd, mHeaderView.getPaddingBottom());
        }
    }

    /**
     * 时间子分组吸顶：仅显示标题，隐藏操作文案、图标和箭头；
     * 同样绘制背景，并随下一个分组标题向上推移。
     */
    private void drawTimeSubStickyHeader(Canvas canvas, RecyclerView parent, LinearLayoutManager layoutManager,
                                         RecyclerView.Adapter<?> adapter, int firstVisibleItemPosition,
                                         int currentHeaderPosition, String stickyTitle) {
        // Title size and color are set here and set again in onDrawOver, because both paths change
        // the same shared header views; hiding the action views leaves only the title visible.
        boolean isDarkMode = ThemeUtils.isDarkMode();
        mHeaderTitle.setText(stickyTitle);
        mHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        mHeaderTitle.setTextColor(isDarkMode ? Color.parseColor("#8CE8EDF4") : Color.parseColor("#838A95"));
        if (mHeaderText != null) {
            mHeaderText.setVisibility(View.GONE);
        }
        if (mHeaderIcon != null) {
            mHeaderIcon.setVisibility(View.GONE);
            mHeaderIcon.clearColorFilter();
        }
        if (mHeaderArrow != null) {
            mHeaderArrow.setVisibility(View.GONE);
        }
        if (mActionLayout != null) {
            mActionLayout.setVisibility(View.GONE);
        }
        // The pill background and its padding are removed so the title sits flat.
        View llHeader = mHeaderView.findViewById(R.id.ll_header);
        if (llHeader != null) {
            llHeader.setBackgroundResource(0);
            llHeader.setPadding(0, 0, 0, 0);
        }
        applyHeaderPaddingIfNeeded();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(mHeaderHeight, View.MeasureSpec.EXACTLY);
        mHeaderView.measure(widthSpec, heightSpec);
        mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
        // Push-up: with mHeaderHeight 48 and the next header row at top 30, nextHeaderTop becomes
        // -18, so the drawn header's bottom meets that row. If that row is not laid out, or its
        // top is at 48 or below, the offset stays 0.
        int nextHeaderTop = 0;
        int itemCount = adapter.getItemCount();
        for (int i = firstVisibleItemPosition + 1; i < itemCount; i++) {
            String nextHeaderTitle = mProvider.getHeaderTitle(i);
            if (nextHeaderTitle != null) {
                View nextHeaderView = layoutManager.findViewByPosition(i);
                if (nextHeaderView != null && nextHeaderView.getTop() < mHeaderHeight) {
                    nextHeaderTop = nextHeaderView.getTop() - mHeaderHeight;
                }
                break;
            }
        }
        canvas.save();
        // The background is drawn before the translate, so it stays pinned at the top while only
        // the header content slides up.
        if (mDrawStickyBackground) {
            int stickyBgColor;
            if (mStickyBackgroundColor != null) {
                stickyBgColor = mStickyBackgroundColor;
            } else {
                stickyBgColor = parent.getContext().getResources().getColor(R.color.background);
            }
            mBgPaint.setColor(stickyBgColor);
            canvas.drawRect(0, 0, parent.getWidth(), mHeaderHeight, mBgPaint);
        }
        int viewWidth = mHeaderView.getMeasuredWidth();
        int viewHeight = mHeaderView.getMeasuredHeight();
        // A size change, such as the parent being resized, forces a new bitmap.
        if (mHeaderBitmap == null || mHeaderBitmap.getWidth() != viewWidth
                || mHeaderBitmap.getHeight() != viewHeight) {
            if (mHeaderBitmap != null) {
                mHeaderBitmap.recycle();
            }
            mHeaderBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            mSoftwareCanvas = new Canvas(mHeaderBitmap);
        }
        // Cleared each frame so that transparent parts of the header don't keep pixels from the
        // previous title.
        mHeaderBitmap.eraseColor(Color.TRANSPARENT);
        mHeaderView.draw(mSoftwareCanvas);
        canvas.translate(0, nextHeaderTop);
        canvas.drawBitmap(mHeaderBitmap, 0, 0, null);
        canvas.restore();
    }

    /**
     * Inflates with the parent only to resolve layout params; attachToRoot is false, so the view
     * never joins the RecyclerView hierarchy.
     */
    private void ensureHeaderView(RecyclerView parent) {
        if (mHeaderView != null) return;
        mHeaderView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history_header, parent, false);
        mHeaderTitle = mHeaderView.findViewById(R.id.tv_header_title);
        mHeaderText = mHeaderView.findViewById(R.id.tv_heaer_text);
        mHeaderIcon = mHeaderView.findViewById(R.id.tv_heaer_icon);

        mHeaderArrow = mHeaderView.findViewById(R.id.iv_header_arrow);
        // Takes the direct parent of tv_heaer_text as the action area.
        mActionLayout = (View) mHeaderText.getParent();

        // Forces the layout params height to mHeaderHeight so it matches the exact measure spec.
        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight);
            mHeaderView.setLayoutParams(lp);
        } else {
            lp.height = mHeaderHeight;
        }

        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(mHeaderHeight, View.MeasureSpec.EXACTLY);
        mHeaderView.measure(widthSpec, heightSpec);
        mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
    }

    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    /**
     * Returns true when the tap is consumed, with coordinates checked against header bounds that
     * start at 0. No header or title, a time sub-header, or a tap below the header returns false.
     * Edit mode consumes every tap and calls the cancel listener except on the two creatable
     * sections. Without a click listener it returns false. The isClawAgentTitle section at four or
     * more is consumed silently. Otherwise the toggle or action listener fires.
     */
    public boolean handleClick(float localX, float localY) {
        if (mHeaderView == null || mCurrentStickyTitle == null) {
            return false;
        }

        if (HistoryDataUtil.isTimeSubHeaderTitle(mCurrentStickyTitle)) {
            return false;
        }

        if (localY > mHeaderHeight) return false;

        if (mEditMode) {
            if (TextUtils.equals("GLM-Claw", mCurrentStickyTitle)
                    || TextUtils.equals("AgentMore", mCurrentStickyTitle)) {
                return true;
            }
            if (mCancelListener != null) {
                mCancelListener.onCancelEditClick();
            }
            return true;
        }

        if (mClickListener == null) {
            return false;
        }

        if (TextUtils.equals("GLM-Claw", mCurrentStickyTitle)
                && mClawAgentCount >= 4) {
            // Claw Agent上限不支持再创建，点击无响应
            return true;
        }

        boolean isAgentMoreTitleClick = TextUtils.equals("AgentMore",
                mCurrentStickyTitle);

        // 点击标题区域
        if (isAgentMoreTitleClick && mActionLayout != null && localX < mActionLayout.getLeft()) {
            // Without a toggle listener, the tap falls through to onHeaderActionClick below.
            if (mToggleListener != null) {
                mToggleListener.onToggleExpand();
                return true;
            }
        }

        // The anchor comes from the layout done in the last onDrawOver.
        int actionRight = mActionLayout != null ? mActionLayout.getRight() : mHeaderView.getMeasuredWidth();
        int actionBottom = mActionLayout != null ? mActionLayout.getBottom() : mHeaderHeight;
        mClickListener.onHeaderActionClick(mCurrentStickyTitle, actionRight, actionBottom);
        return true;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        // GridLayoutManager extends LinearLayoutManager, so grids pass this check; staggered grids
        // get no sticky header.
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

        // A partly visible item counts, so the first visible row may be a header scrolled partly
        // off the top.
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) return;

        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) return;

        // 从第一条可见 item 往前找，找到当前属于哪个 section
        int currentHeaderPosition = firstVisibleItemPosition;
        String currentTitle = null;
        // Example: header at 0, items 1 to 5, header at 6; with first visible 3 the loop checks 3,
        // 2, 1, 0 and stops at 0. With no header at or before it, the position ends at -1 and the
        // title stays null.
        while (currentHeaderPosition >= 0) {
            String title = mProvider.getHeaderTitle(currentHeaderPosition);
            if (title != null) {
                currentTitle = title;
                break;
            }
            currentHeaderPosition--;
        }

        // Cleared before the next early returns so that taps are ignored while no header is drawn.
        mCurrentStickyTitle = null;
        if (currentTitle == null) {
            return;
        }

        // 检查该 section 的 header 是否已经完全看不见（被上推出去了）
        // 如果第一条可见 item 本身就是 header 且 top >= 0，则 header 完整可见，吸顶内容不需要绘制
        if (currentHeaderPosition == firstVisibleItemPosition) {
            View headerItem = layoutManager.findViewByPosition(currentHeaderPosition);
            // A header row partly above the top, with a negative top, still gets the sticky copy
            // drawn over it.
            if (headerItem != null && headerItem.getTop() >= 0) {
                return;
            }
        }

        ensureHeaderView(parent);
        // Set after ensureHeaderView so handleClick never sees a title without a header view.
        mCurrentStickyTitle = currentTitle;

        if (HistoryDataUtil.isTimeSubHeaderTitle(currentTitle)) {
            drawTimeSubStickyHeader(canvas, parent, layoutManager, adapter,
                    firstVisibleItemPosition, currentHeaderPosition, currentTitle);
            return;
        }

        boolean isClawAgentTitle = TextUtils.equals("GLM-Claw", currentTitle);
        boolean isAgentMoreTitle = TextUtils.equals("AgentMore", currentTitle);
        boolean showAddButton = isAgentMoreTitle || isClawAgentTitle;

        // Reset each frame because the time sub-header path shrinks the same TextView to 14sp.
        mHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);

        if (mHeaderArrow != null) {
            mHeaderArrow.setVisibility(isAgentMoreTitle ? View.VISIBLE : View.GONE);
            if (isAgentMoreTitle) {
                mHeaderArrow.setRotation(mAgentMoreExpanded ? 0f : 180f);
            }
        }

        // In edit mode the two creatable sections keep their create action, later drawn at reduced
        // opacity; every other section shows the batch-operation title with a cancel action.
        if (mEditMode) {
            if (showAddButton) {
                mHeaderTitle.setText(currentTitle);
                mHeaderText.setVisibility(View.VISIBLE);
                mHeaderText.setText("创建");
                mHeaderIcon.setVisibility(View.VISIBLE);
                mHeaderIcon.setImageResource(isAgentMoreTitle ? R.drawable.ic_agentmore_add : R.drawable.icon_claw_history_add);
                if (mActionLayout != null) {
                    // The isAgentMoreTitle section always shows it; the isClawAgentTitle section
                    // shows it only while the count is below four.
                    mActionLayout.setVisibility(isAgentMoreTitle || mClawAgentCount < 4 ? View.VISIBLE : View.GONE);
                }
            } else {
                mHeaderTitle.setText("批量操作");
                mHeaderText.setVisibility(View.VISIBLE);
                mHeaderText.setText("取消");
                // TextView.setTextSize(float) takes sp.
                mHeaderText.setTextSize(16f);
                mHeaderText.setTextColor(Color.parseColor("#838A95"));
                mHeaderIcon.setVisibility(View.GONE);
                View llHeader = mHeaderView.findViewById(R.id.ll_header);
                if (llHeader != null) {
                    llHeader.setBackgroundResource(0);
                    llHeader.setPadding(0, 0, 0, 0);
                }
                if (mActionLayout != null) {
                    mActionLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mHeaderTitle.setText(currentTitle);
            mHeaderIcon.setVisibility(View.VISIBLE);
            if (mActionLayout != null) {
                mActionLayout.setVisibility(View.VISIBLE);
            }

            // The recent-chat section shows only its search icon, with no label and no pill
            // background.
            if (TextUtils.equals("最近对话", currentTitle)) {
                mHeaderText.setVisibility(View.GONE);
                mHeaderIcon.setImageResource(R.drawable.icon_history_search);
                View llHeader = mHeaderView.findViewById(R.id.ll_header);
                if (llHeader != null) {
                    llHeader.setBackgroundResource(0);
                    llHeader.setPadding(0, 0, 0, 0);
                }
            } else {
                mHeaderText.setVisibility(View.VISIBLE);
                mHeaderText.setText("创建");
                mHeaderIcon.setImageResource(isAgentMoreTitle? R.drawable.ic_agentmore_add : R.drawable.icon_claw_history_add);
                if (mActionLayout != null) {
                    // Hidden only for the isClawAgentTitle section at four or more; for example, a
                    // count of 4 hides it there but on no other title.
                    mActionLayout.setVisibility(
                            isAgentMoreTitle || !isClawAgentTitle || mClawAgentCount < 4
                                    ? View.VISIBLE
                                    : View.GONE);
                }
            }
        }

        boolean isDarkMode = ThemeUtils.isDarkMode();

        int bgColor;
        if (mStickyBackgroundColor != null) {
            bgColor = mStickyBackgroundColor;
        } else {
            bgColor = parent.getContext().getResources().getColor(R.color.background);
        }

        // These two states drop the pill background below; the batch-operation state also keeps
        // the cancel color set above.
        boolean isRecentChatSticky = TextUtils.equals("最近对话", currentTitle)
                && !mEditMode;
        boolean isBatchOperationSticky = mEditMode && !showAddButton;

        if (isDarkMode) {
            mHeaderTitle.setTextColor(Color.parseColor("#ffffff"));
            if (!isBatchOperationSticky) {
                mHeaderText.setTextColor(Color.parseColor("#8CE8EDF4"));
            }
            if (isRecentChatSticky && mHeaderIcon != null) {
                // Only the recent-chat icon is tinted white; other icons get the filter cleared,
                // since it would otherwise stay on the shared ImageView.
                mHeaderIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else if (mHeaderIcon != null) {
                mHeaderIcon.clearColorFilter();
            }
            View llHeader = mHeaderView.findViewById(R.id.ll_header);
            if (llHeader != null) {
                if (isRecentChatSticky || isBatchOperationSticky) {
                    llHeader.setBackgroundResource(0);
                    llHeader.setPadding(0, 0, 0, 0);
                } else {
                    llHeader.setBackgroundResource(R.drawable.bg_history_header_dark);
                }
            }
        } else {
            mHeaderTitle.setTextColor(Color.parseColor("#1A2029"));
            if (!isBatchOperationSticky) {
                mHeaderText.setTextColor(Color.parseColor("#838A95"));
            }
            if (mHeaderIcon != null) {
                mHeaderIcon.clearColorFilter();
            }
            View llHeader = mHeaderView.findViewById(R.id.ll_header);
            if (llHeader != null) {
                if (isRecentChatSticky || isBatchOperationSticky) {
                    llHeader.setBackgroundResource(0);
                    llHeader.setPadding(0, 0, 0, 0);
                } else {
                    llHeader.setBackgroundResource(R.drawable.bg_history_header);
                }
            }
        }

        // Re-measured every frame because the text, visibility and backgrounds may have changed
        // above.
        applyHeaderPaddingIfNeeded();

        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(mHeaderHeight, View.MeasureSpec.EXACTLY);
        mHeaderView.measure(widthSpec, heightSpec);
        mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());

        // 寻找下一个分组标题，如果其 header 出现在顶端，则推动当前 header 向上移动
        int nextHeaderTop = 0;
        int itemCount = adapter.getItemCount();
        for (int i = firstVisibleItemPosition + 1; i < itemCount; i++) {
            String nextHeaderTitle = mProvider.getHeaderTitle(i);
            if (nextHeaderTitle != null) {
                View nextHeaderView = layoutManager.findViewByPosition(i);
                if (nextHeaderView != null && nextHeaderView.getTop() < mHeaderHeight) {
                    nextHeaderTop = nextHeaderView.getTop() - mHeaderHeight;
                }
                break;
            }
        }

        canvas.save();

        if (mDrawStickyBackground) {
            mBgPaint.setColor(bgColor);
            canvas.drawRect(0, 0, parent.getWidth(), mHeaderHeight, mBgPaint);
        }

        int viewWidth = mHeaderView.getMeasuredWidth();
        int viewHeight = mHeaderView.getMeasuredHeight();
        if (mHeaderBitmap == null || mHeaderBitmap.getWidth() != viewWidth
                || mHeaderBitmap.getHeight() != viewHeight) {
            if (mHeaderBitmap != null) {
                mHeaderBitmap.recycle();
            }
            mHeaderBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            mSoftwareCanvas = new Canvas(mHeaderBitmap);
        }

        mHeaderBitmap.eraseColor(Color.TRANSPARENT);

        // Creatable sections in edit mode are drawn through a layer with alpha 102 of 255, about
        // 40% opacity; the background rectangle on the main canvas is not dimmed.
        if (mEditMode && showAddButton) {
            mSoftwareCanvas.saveLayerAlpha(0, 0, viewWidth, viewHeight, 102);
            mHeaderView.draw(mSoftwareCanvas);
            mSoftwareCanvas.restore();
        } else {
            mHeaderView.draw(mSoftwareCanvas);
        }

        canvas.translate(0, nextHeaderTop);
        canvas.drawBitmap(mHeaderBitmap, 0, 0, null);
        canvas.restore();
    }

    /**
     * Setters only store values and none requests a redraw, so changes show on the RecyclerView's
     * next draw pass; handleClick reads mEditMode and mClawAgentCount directly.
     */
    public void setEditMode(boolean editMode) {
        this.mEditMode = editMode;
    }

    public void setClawAgentCount(int count) {
        this.mClawAgentCount = count;
    }

    public void setAgentMoreExpanded(boolean expanded) {
        this.mAgentMoreExpanded = expanded;
    }

    public void setOnStickyHeaderCancelListener(OnStickyHeaderCancelListener listener) {
        this.mCancelListener = listener;
    }

    public void setOnStickyHeaderClickListener(OnStickyHeaderClickListener listener) {
        this.mClickListener = listener;
    }

    public void setOnStickyHeaderToggleListener(OnStickyHeaderToggleListener listener) {
        this.mToggleListener = listener;
    }

    /**
     * Replaces the R.color.background lookup in both header paths.
     */
    public void setStickyBackgroundColor(int color) {
        this.mStickyBackgroundColor = color;
    }

    /**
     * Both values must be zero or more to take effect; a negative one leaves the inflated padding
     * in place.
     */
    public void setHeaderHorizontalPadding(int paddingStart, int paddingEnd) {
        this.mHeaderPaddingStart = paddingStart;
        this.mHeaderPaddingEnd = paddingEnd;
    }

    /**
     * 控制吸顶区域是否绘制与 Header 等高的不透明矩形。
     */
    public void setDrawStickyBackground(boolean draw) {
        this.mDrawStickyBackground = draw;
    }
}
