/*
 * Builds, positions and wires the chat screen's popup menus and dialogs: conversation actions,
 * model and reasoning-effort choice, mode switching, photo source, network switch, the full-screen
 * file and mode panel, agent quota checks and a first-run guide. The show methods inflate a layout
 * into a new PopupWindow (a Dialog for the guide) and switch rows on or off from their arguments
 * or from AppConfig and ModelConfigManager. They route row taps to PopupActionCallback methods and
 * place the window from the anchor's on-screen coordinates. Nested menus chain through callbacks:
 * a child menu's onClose dismisses the menu that opened it. The static currentPopup registers the
 * file panel and is reset to null when that panel closes.
 */
package app.ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;

import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.model.ModelItem;
import com.torrator.qingyan.bean.model.ReasoningEffort;
import com.torrator.qingyan.home.PptModelHelper;
import com.torrator.qingyan.home.component.FileOperateLayout;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.pay.ActivateMemberActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.state.ModelConfigManager;

import androidx.core.text.HtmlCompat;

import app.dialog.CustomAlertDialog;

import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.JsonUtils;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;

public abstract class ChatPopupHelper {

    /**
     * The file and mode panel opened by showFileOperateDialog. dismissCurrentPopup closes it
     * before a new panel is built, and the panel's dismiss listener resets it to null, so at most
     * one panel stays registered.
     */
    public static PopupWindow currentPopup;

    /**
     * Receiver for menu choices. Every method has an empty default, so a caller overrides only the
     * events its menu fires. Some methods carry more than their names say: setCurrentPPtModel
     * delivers both the network switch value ("1" or "0") and the chosen mode flag. onClose is how
     * a child menu tells its parent to close. initPhotoview hands the file panel's
     * FileOperateLayout to the caller after the panel is shown.
     */
    public interface PopupActionCallback {
        default void onDel() {

        }

        default void onAddTop() {

        }

        default void onRemoveTop() {

        }

        /**
         * type is an engine key such as engine_da or engine_agent. usageInfo is empty for data
         * mode, and for agent mode it is the remaining/total text built by the quota check.
         */
        default void onItemCLick(String type, String usageInfo) {
        }

        default void onPPtClick() {
        }

        default void onTwCLick() {

        }

        default void onClose() {

        }

        default void onTakePhoto() {
        }

        default void OpenAblum() {
        }

        default void setCurrentPPtModel(String model) {
        }

        default void onCreateTopic() {

        }

        default void onRename() {

        }

        default void onAgentTop() {

        }

        default void onBatchOperate() {

        }

        default void onAgentRemove() {

        }

        default void onCyCLick() {

        }

        default void onCodeCLick() {

        }

        default void onYjCLick() {

        }

        default void initPhotoview(FileOperateLayout layout) {
        }
    }

    /**
     * Shows the action menu for a list entry. With isHistory true it shows delete, batch and
     * rename; otherwise it shows pin and remove. The two sets never appear together, and the
     * dividers follow whichever set is visible. isTop only swaps the pin row's text and icon,
     * since onAgentTop fires in both states. A null activity returns quietly, but anchor must be
     * non-null because its screen position is read.
     */
    public static void showAgentActionMenu(Activity activity, boolean isTop, View anchor, boolean isHistory, boolean showAbove, PopupActionCallback callback) {
        if (activity == null) {
            return;
        }
        PopupWindow moreWindow = new PopupWindow(activity);
        ViewGroup moreView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.menu_agent_action_layout, null);
        moreWindow.setContentView(moreView);
        // The popup takes focus (see setFocusable below), so its own content view is given the
        // same immersive, hide-navigation flags as the screen behind it.
        moreWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |  // 隐藏导航栏
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        moreWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.more_popup_window_bg));
        moreWindow.setElevation(20);
        // Focusable plus outside-touchable, together with the background drawable set above, lets
        // a tap outside the menu or the Back key close it without any callback.
        moreWindow.setFocusable(true);
        moreWindow.setOutsideTouchable(true);
        LinearLayout top_item = moreView.findViewById(R.id.ll_agent_top);
        LinearLayout remove_item = moreView.findViewById(R.id.ll_agent_remove);
        LinearLayout del_item = moreView.findViewById(R.id.ll_history_delete);
        View divider1 = moreView.findViewById(R.id.view_divider1);
        LinearLayout batch_item = moreView.findViewById(R.id.ll_batch_operate);
        LinearLayout rename_item = moreView.findViewById(R.id.ll_rename);
        View divider2 = moreView.findViewById(R.id.view_divider2);
        View divider3 = moreView.findViewById(R.id.view_divider3);
        // History mode: delete, batch and rename with dividers 1 and 2. Agent mode: pin and remove
        // with divider 3 alone.
        if (isHistory) {
            del_item.setVisibility(View.VISIBLE);
            batch_item.setVisibility(View.VISIBLE);
            rename_item.setVisibility(View.VISIBLE);
            top_item.setVisibility(View.GONE);
            remove_item.setVisibility(View.GONE);
            divider1.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
            divider3.setVisibility(View.GONE);
        } else {
            del_item.setVisibility(View.GONE);
            batch_item.setVisibility(View.GONE);
            rename_item.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
            divider3.setVisibility(View.VISIBLE);
            top_item.setVisibility(View.VISIBLE);
            remove_item.setVisibility(View.VISIBLE);
        }
        TextView tv_top_agent = moreView.findViewById(R.id.tv_top_agent);
        ImageView iv_agent_top = moreView.findViewById(R.id.iv_agent_top);
        if (isTop) {
            tv_top_agent.setText("取消置顶");
            iv_agent_top.setImageResource(R.drawable.icon_cancle_agent);
        } else {
            tv_top_agent.setText("置顶对话");
            iv_agent_top.setImageResource(R.drawable.icon_top_agent);
        }
        del_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDel();
                }
                moreWindow.dismiss();
            }
        });
        top_item.setOnClickListener(v -> {
            if (callback != null) {
                callback.onAgentTop();
            }
            moreWindow.dismiss();
        });
        batch_item.setOnClickListener(v -> {
            if (callback != null) {
                callback.onBatchOperate();
            }
            moreWindow.dismiss();
        });
        rename_item.setOnClickListener(v -> {
            if (callback != null) {
                callback.onRename();
            }
            moreWindow.dismiss();
        });
        remove_item.setOnClickListener(v -> {
            // Removal needs a signed-in user. A guest is sent to the login screen, the menu
            // closes, and onAgentRemove is not called.
            if (!AppConfig.getInstance().isLoggedIn()) {
                LoginActivity.gotoLoginActivity(activity);
                moreWindow.dismiss();
                return;
            }
            if (callback != null) {
                callback.onAgentRemove();
            }
            moreWindow.dismiss();
        });
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Centres a menu assumed to be 200dp wide. For example, a 1080px screen at density 3 gives
        // (1080 - 600) / 2 = 240px from the left edge.
        int offX = (ScreenUtils.getScreenWidth(activity) - ScreenUtils.dp2px(activity, 200)) / 2;
        int parentY = location[1];
        // Y is the anchor's bottom minus 20dp, lifted a further 110dp when showAbove is set. For
        // example, an anchor at y=900 with a height of 150 at density 3 gives 900 + 150 - 60 = 990
        // below, or 900 - 330 + 150 - 60 = 660 above.
        moreWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, offX,
                (showAbove ? parentY - ScreenUtils.dp2px(activity, 110) : parentY) + anchor.getHeight() - ScreenUtils.dp2px(activity, 20));
        // The dismiss listener is empty, so closing this menu without choosing reports nothing to
        // the caller.
        moreWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * Shows the pin, rename, delete and create-topic menu for an agent. canDelete false removes
     * the delete row and its divider. canCreateTopic true reveals the create-topic row and its
     * divider; otherwise those keep the layout's own visibility. Every row calls its callback
     * method when a callback is given, then closes the menu.
     */
    public static void showAgentMoreMenu(Activity activity, boolean isTop, boolean canDelete, boolean canCreateTopic, View anchor, PopupActionCallback callback) {
        if (activity == null) {
            return;
        }
        PopupWindow moreWindow = new PopupWindow(activity);
        ViewGroup moreView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.menu_agent_more_action_layout, null);
        moreWindow.setContentView(moreView);
        moreWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |  // 隐藏导航栏
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        moreWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.more_popup_window_bg));
        moreWindow.setElevation(20);
        moreWindow.setFocusable(true);
        moreWindow.setOutsideTouchable(true);
        LinearLayout top_item = moreView.findViewById(R.id.ll_agent_top);
        LinearLayout rename_item = moreView.findViewById(R.id.ll_rename);
        LinearLayout del_item = moreView.findViewById(R.id.ll_history_delete);
        View divider2 = moreView.findViewById(R.id.view_divider2);
        LinearLayout create_topic_item = moreView.findViewById(R.id.ll_create_topic);
        View divider_create = moreView.findViewById(R.id.view_divider_create);
        if (!canDelete) {
            del_item.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
        }
        if (canCreateTopic) {
            create_topic_item.setVisibility(View.VISIBLE);
            divider_create.setVisibility(View.VISIBLE);
        }
        TextView tv_top_agent = moreView.findViewById(R.id.tv_top_agent);
        ImageView iv_agent_top = moreView.findViewById(R.id.iv_agent_top);
        if (isTop) {
            tv_top_agent.setText("取消置顶");
            iv_agent_top.setImageResource(R.drawable.icon_cancle_agent);
        } else {
            tv_top_agent.setText("置顶");
            iv_agent_top.setImageResource(R.drawable.icon_top_agent);
        }
        top_item.setOnClickListener(v -> {
            if (callback != null) {
                callback.onAgentTop();
            }
            moreWindow.dismiss();
        });
        rename_item.setOnClickListener(v -> {
            if (callback != null) {
                callback.onRename();
            }
            moreWindow.dismiss();
        });
        del_item.setOnClickListener(v -> {
            if (callback != null) {
                callback.onDel();
            }
            moreWindow.dismiss();
        });
        create_topic_item.setOnClickListener(v -> {
            if (callback != null) {
                callback.onCreateTopic();
            }
            moreWindow.dismiss();
        });
        // Horizontal centring uses the same 200dp-wide assumption as showAgentActionMenu.
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int offX = (ScreenUtils.getScreenWidth(activity) - ScreenUtils.dp2px(activity, 200)) / 2;
        int parentY = location[1];
        int parentBottom = anchor.getHeight() + parentY;
        int screenHeight = ScreenUtils.getScreenHeight(activity);
        // The menu height is a fixed 200dp estimate rather than a measurement. Example at density
        // 3 with a 2400px screen: an anchor whose bottom is at 1600 has 800px below it, which is
        // more than 600, so the menu opens at 1600 - 60. An anchor whose bottom is at 2000 has
        // only 400px below, so the menu opens above at anchorTop - 600 + 60.
        int menuHeight = ScreenUtils.dp2px(activity, 200);
        // 下方空间不足时显示在锚点上方
        moreWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, offX,
                screenHeight - parentBottom > menuHeight ? parentBottom - ScreenUtils.dp2px(activity, 20) : parentY - menuHeight + ScreenUtils.dp2px(activity, 20));
        moreWindow.setOnDismissListener(() -> {
        });
    }

    /**
     * Lists the reasoning efforts of the model currently selected in ModelConfigManager and lets
     * the user pick one. It returns without showing anything, and without calling onClose, when
     * the activity is finishing, the window is not attached, there is no selection, or the model
     * has no efforts. The layout is the zero-level one, with its two fixed rows hidden and its
     * effort list filled in instead.
     */
    public static void showReasoningEffortMenu(Activity activity, View anchor, PopupActionCallback callback) {
        if (!isActivityAlive(activity)) {
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        // The popup is attached through the decor view's window. The anchor is used only for its
        // screen position, so it does not need a window token of its own.
        View parent = window.getDecorView();
        if (!isViewAttached(parent)) {
            return;
        }

        ModelConfigManager manager = ModelConfigManager.INSTANCE;
        ModelConfigManager.Selection selection = manager.getCurrentSelection();
        if (selection == null) {
            return;
        }

        List<ReasoningEffort> reasoningEfforts = selection.getModel().getReasoning_efforts();
        if (reasoningEfforts == null || reasoningEfforts.isEmpty()) {
            return;
        }

        PopupWindow popupWindow = new PopupWindow(activity);
        ViewGroup menuView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.menu_zerolevel_choose_layout, null);
        popupWindow.setContentView(menuView);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.model_choose_popup_bg));
        popupWindow.setElevation(ScreenUtils.dp2px(6));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // The fixed rows and their divider are hidden; only the generated list below is shown.
        menuView.findViewById(R.id.ll_zero_one).setVisibility(View.GONE);
        menuView.findViewById(R.id.view_divider).setVisibility(View.GONE);
        menuView.findViewById(R.id.ll_zero_two).setVisibility(View.GONE);

        LinearLayout effortLayout = menuView.findViewById(R.id.ll_effort_list);
        effortLayout.setVisibility(View.VISIBLE);
        // Clearing the list first means rows from the layout file never mix with the generated
        // rows.
        effortLayout.removeAllViews();
        styleMenuLayout(effortLayout);

        String modelId = selection.getModelId();
        // A divider goes before every row except the first. For example, efforts [low, high]
        // produce row(low), divider, row(high). addMenuRow then gives the divider and the second
        // row a 16dp top margin each.
        for (ReasoningEffort effort : reasoningEfforts) {
            // A null effort is treated as the empty string, both when comparing it with the
            // current selection and when it is stored on click.
            String effortValue = effort.getEffort() == null ? "" : effort.getEffort();
            boolean selected = TextUtils.equals(effortValue, selection.getEffortValue());
            if (effortLayout.getChildCount() > 0) {
                addMenuRow(effortLayout, createDividerView(activity));
            }
            View row = createMenuRow(activity, effortLayout, effort.getDisplay_name(), effort.getDescription(), selected ? R.drawable.icon_option_check : 0, 16);
            // Keeps the current model and changes only the effort. It then reports the new pair
            // and closes the menu, and the dismiss listener then calls onClose.
            row.setOnClickListener(v -> {
                manager.selectModel(modelId, effortValue);
                reportCurrentModel(manager);
                popupWindow.dismiss();
            });
            addMenuRow(effortLayout, row);
        }

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // x is a fixed 102dp, and y is 17dp above the anchor's top. If the window token is
        // rejected, the method returns before the dismiss listener is set, so onClose is never
        // called.
        try {
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, ScreenUtils.dp2px(102), location[1] - ScreenUtils.dp2px(17));
        } catch (WindowManager.BadTokenException ignored) {
            return;
        }

        popupWindow.setOnDismissListener(() -> {
            if (callback != null) {
                callback.onClose();
            }
        });
    }

    /**
     * Lists the selectable models, with a check on the current one, followed by a divider and a
     * row that opens the reasoning-effort menu. It returns without showing anything if the
     * activity is gone, there is no selection, or the model list is empty.
     */
    public static void showModelListMenu(Activity activity, View anchor, PopupActionCallback callback) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        ModelConfigManager manager = ModelConfigManager.INSTANCE;
        ModelConfigManager.Selection selection = manager.getCurrentSelection();
        List<ModelItem> models = manager.getSelectableModels();
        if (selection == null || models.isEmpty()) {
            return;
        }

        PopupWindow popupWindow = new PopupWindow(activity);
        ViewGroup menuView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.menu_model_choose_layout, null);
        popupWindow.setContentView(menuView);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.model_choose_popup_bg));
        popupWindow.setElevation(ScreenUtils.dp2px(6));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // The layout's built-in quick and think rows are hidden, and only the generated model list
        // is shown.
        menuView.findViewById(R.id.ll_quick).setVisibility(View.GONE);
        menuView.findViewById(R.id.view_divider).setVisibility(View.GONE);
        menuView.findViewById(R.id.ll_think).setVisibility(View.GONE);

        LinearLayout modelLayout = menuView.findViewById(R.id.ll_model_list);
        modelLayout.setVisibility(View.VISIBLE);
        modelLayout.removeAllViews();
        styleMenuLayout(modelLayout);

        for (ModelItem model : models) {
            String modelId = model.getSelected_model();
            boolean selected = TextUtils.equals(modelId, selection.getModelId());
            View row = createMenuRow(activity, modelLayout, model.getDisplay_name(), model.getDescription(), selected ? R.drawable.icon_option_check : 0, 16);
            row.setOnClickListener(v -> {
                // The effort value comes from the selection captured when the menu opened.
                // Switching models therefore carries the old effort over, and ModelConfigManager
                // decides what that means for the new model.
                manager.selectModel(modelId, selection.getEffortValue());
                reportCurrentModel(manager);
                popupWindow.dismiss();
            });
            addMenuRow(modelLayout, row);
        }

        addMenuRow(modelLayout, createDividerView(activity));
        // Effort row: its subtitle is the current effort's display name and its icon is 20dp,
        // while model rows use 16dp.
        View effortRow = createMenuRow(activity, modelLayout, "思考强度", selection.getEffortDisplayName(), R.drawable.icon_zero_level, 20);
        // PopupCloseCallback makes the effort menu's onClose dismiss this list too. That dismissal
        // in turn fires this list's own onClose. If the model has no efforts, the effort menu
        // never opens and this list stays open.
        effortRow.setOnClickListener(v -> showReasoningEffortMenu(activity, effortRow, new PopupCloseCallback(popupWindow)));
        addMenuRow(modelLayout, effortRow);

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // Pinned 14dp from the left and 30dp below the anchor's top edge.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, ScreenUtils.dp2px(14), location[1] + ScreenUtils.dp2px(30));
        // The switch-button click is logged only after the window is shown, with the current
        // effort name as its value.
        Analytics.getInstance().sendClickWithValue("home", "model_switch_btn_click", selection.getEffortDisplayName());

        popupWindow.setOnDismissListener(() -> {
            if (callback != null) {
                callback.onClose();
            }
        });
    }

    /**
     * Gives a generated menu list a 230dp width and 16dp padding on every side, and removes the
     * top and bottom padding of its parent container. The list must already have layout params,
     * which holds here because it comes from an inflated layout.
     */
    public static void styleMenuLayout(LinearLayout layout) {
        View parent = (View) layout.getParent();
        if (parent != null) {
            parent.setPadding(parent.getPaddingLeft(), 0, parent.getPaddingRight(), 0);
        }
        int padding = ScreenUtils.dp2px(16);
        layout.setPadding(padding, padding, padding, padding);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // Width 230dp at density 3 is 690px.
        params.width = ScreenUtils.dp2px(230);
        layout.setLayoutParams(params);
    }

    /**
     * Adds a row or divider to a generated list, giving everything after the first child a 16dp
     * top margin. The row's layout params must be MarginLayoutParams. This holds for rows from
     * createMenuRow, which are inflated against the LinearLayout, and for dividers from
     * createDividerView, which use LinearLayout.LayoutParams.
     */
    public static void addMenuRow(LinearLayout layout, View row) {
        // 非首行添加上边距
        if (layout.getChildCount() > 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
            params.topMargin = ScreenUtils.dp2px(16);
            row.setLayoutParams(params);
        }
        layout.addView(row);
    }

    /**
     * Inflates one menu row against parent without attaching it, so the row gets the parent's
     * layout params. It fills a 25dp-line title and a 20dp-line subtitle, and sizes the icon
     * square at iconSizeDp. A null title shows as empty text. An empty or null subtitle removes
     * the subtitle view.
     */
    public static View createMenuRow(Activity activity, ViewGroup parent, String title, String subtitle, int iconRes, int iconSizeDp) {
        View row = LayoutInflater.from(activity).inflate(R.layout.item_model_choose_row, parent, false);
        TextView titleView = row.findViewById(R.id.tv_row_title);
        titleView.setText(title == null ? "" : title);
        titleView.setMinHeight(ScreenUtils.dp2px(25));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        TextViewCompat.setLineHeight(titleView, ScreenUtils.dp2px(25));
        setBoldTypeface(titleView);

        TextView subtitleView = row.findViewById(R.id.tv_row_subtitle);
        subtitleView.setMinHeight(ScreenUtils.dp2px(20));
        subtitleView.setGravity(Gravity.CENTER_VERTICAL);
        TextViewCompat.setLineHeight(subtitleView, ScreenUtils.dp2px(20));
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        }

        // Text colours follow the activity's dark or light theme.
        if (ThemeUtils.isDarkMode(activity)) {
            titleView.setTextColor(Color.parseColor("#E7E8E9"));
            subtitleView.setTextColor(Color.parseColor("#8CE8EDF4"));
        } else {
            titleView.setTextColor(Color.parseColor("#1A2029"));
            subtitleView.setTextColor(Color.parseColor("#838A95"));
        }

        ImageView icon = row.findViewById(R.id.iv_row_icon);
        ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
        iconParams.width = ScreenUtils.dp2px(iconSizeDp);
        iconParams.height = ScreenUtils.dp2px(iconSizeDp);
        icon.setLayoutParams(iconParams);
        // iconRes 0 leaves the icon INVISIBLE rather than GONE. The icon still takes its space, so
        // checked and unchecked rows line up.
        if (iconRes == 0) {
            icon.setVisibility(View.INVISIBLE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(iconRes);
        }
        return row;
    }

    /**
     * On Android P and later it creates a weight-500 typeface from the current family. Earlier
     * versions keep the current typeface with the NORMAL style.
     */
    public static void setBoldTypeface(TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            textView.setTypeface(Typeface.create(textView.getTypeface(), 500, false));
        } else {
            textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
        }
    }

    /**
     * Builds a match-parent, 1dp-tall divider coloured for the current theme.
     */
    public static View createDividerView(Activity activity) {
        View divider = new View(activity);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2px(1)));
        // Opting out of force dark on Q and later stops the system from recolouring the explicit
        // divider colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            divider.setForceDarkAllowed(false);
        }
        if (ThemeUtils.isDarkMode(activity)) {
            divider.setBackgroundColor(Color.parseColor("#1FE7E8E9"));
        } else {
            divider.setBackgroundColor(0x0D1A2029);
        }
        return divider;
    }

    /**
     * Logs the selection ModelConfigManager holds now, not the one the menu opened with. Nothing
     * is sent if the manager or its selection is null.
     */
    public static void reportCurrentModel(ModelConfigManager manager) {
        if (manager == null) {
            return;
        }
        ModelConfigManager.Selection selection = manager.getCurrentSelection();
        if (selection == null) {
            return;
        }
        reportSelectModeClick(selection.getModelId(), selection.getEffortValue());
    }

    /**
     * Sends a main_chat click event whose ct is select_mode_click and whose ctvl is the model key.
     * An empty or null modelId sends nothing.
     */
    public static void reportSelectModeClick(String modelId, String effort) {
        if (TextUtils.isEmpty(modelId)) {
            return;
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("ct", "select_mode_click");
        paramsMap.put("ctvl", makeModelKey(modelId, effort));
        Analytics.getInstance().sendClickWithParams("main_chat", paramsMap);
    }

    /**
     * Joins the model id and the effort with an underscore. For example, ("m1", "high") gives
     * "m1_high". An empty or null effort gives "m1_". A null modelId would become the text "null",
     * but reportSelectModeClick never passes one.
     */
    public static String makeModelKey(String modelId, String effort) {
        return modelId + "_" + (TextUtils.isEmpty(effort) ? "" : effort);
    }

    /**
     * Marks a mode item as selected when currentMode equals mode; TextUtils.equals treats two
     * nulls as equal. Selection switches the icon resource, the title colour and the check mark's
     * visibility. Any null view is skipped.
     */
    public static void updateModeItemState(String currentMode, String mode, ImageView icon, TextView title, View check, int normalRes, int checkedRes) {
        boolean selected = TextUtils.equals(currentMode, mode);
        if (icon != null) {
            icon.setImageResource(selected ? checkedRes : normalRes);
        }
        if (title != null) {
            title.setTextColor(Color.parseColor(selected ? "#2454FF" : "#1A2029"));
        }
        if (check != null) {
            check.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the mode picker above the anchor and returns the window so the caller can close it
     * later; a null activity returns null. Each mode row closes the menu and calls its callback
     * method. When the user has a conversation and has not turned off the switch confirmation,
     * this happens only after the confirmation dialog's positive button. callback is used without
     * a null check, so it must be non-null.
     */
    public static PopupWindow showModelSelectMenu(Activity activity, boolean shiftRight, boolean immersive, View anchor, boolean hasConversation, PopupActionCallback callback) {
        if (activity == null) {
            return null;
        }
        PopupWindow moreWindow = new PopupWindow(activity);
        ViewGroup moreView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.menu_modelselect_layout, null);
        moreWindow.setContentView(moreView);
        // immersive lets the caller decide whether the popup repeats the hide-navigation flags.
        if (immersive) {
            moreWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |  // 隐藏导航栏
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // No background drawable, so the menu's appearance comes entirely from its layout.
        moreWindow.setBackgroundDrawable(null);
        moreWindow.setElevation(50);
        // With disablePopupFocus set, the popup does not take focus.
        if (!AppConfig.getInstance().disablePopupFocus) {
            moreWindow.setFocusable(true);
        }
        moreWindow.setOutsideTouchable(true);
        LinearLayout ppt_item = moreView.findViewById(R.id.ll_ppt_mode);
        LinearLayout chuangyi_item = moreView.findViewById(R.id.ll_chuangyi_model);
        LinearLayout yj_item = moreView.findViewById(R.id.ll_yj_mode);
        LinearLayout code_item = moreView.findViewById(R.id.ll_code_model);
        TextView tv_tw_tag = moreView.findViewById(R.id.tv_tw_tag);
        TextView tv_tw_name = moreView.findViewById(R.id.tv_tw_name);
        ConstraintLayout data_item = moreView.findViewById(R.id.ll_data_model);
        ConstraintLayout agent_item = moreView.findViewById(R.id.ll_agent_model);
        // Server-supplied home bar settings, stored as JSON in AppConfig. They set the tw row's
        // beta tag and name and can hide the data and agent rows. If the JSON or any nested part
        // is missing, the layout defaults stay.
        HomeBottomData homeBottomData = (HomeBottomData) JsonUtils.fromJson(AppConfig.getInstance().getHomeBottomData(), HomeBottomData.class);
        if (homeBottomData != null) {
            HomeBottomData.CustomModel custom = homeBottomData.custom;
            if (custom != null) {
                HomeBottomData.DetailModel detail = custom.detail;
                if (detail != null) {
                    tv_tw_tag.setVisibility(detail.illustrate_beta ? View.VISIBLE : View.GONE);
                    tv_tw_name.setText(homeBottomData.custom.detail.illustrate_name);
                    data_item.setVisibility(homeBottomData.custom.detail.engine_da_hide ? View.GONE : View.VISIBLE);
                    agent_item.setVisibility(homeBottomData.custom.detail.engine_agent_hide ? View.GONE : View.VISIBLE);
                }
            }
        }
        // The theme is read from the application context here, not from the activity.
        if (ThemeUtils.isDarkMode(AppContext.getInstance().getContext())) {
            tv_tw_tag.setBackgroundResource(R.drawable.shape_main_recommand_dark_bg);
            tv_tw_tag.setTextColor(Color.parseColor("#8CE8EDF4"));
        } else {
            tv_tw_tag.setBackgroundResource(R.drawable.shape_main_recommand_bg);
            tv_tw_tag.setTextColor(Color.parseColor("#838A95"));
        }
        LinearLayout tw_item = moreView.findViewById(R.id.ll_tw_model);
        // The tw row is always hidden, so its listener below never fires from this menu.
        tw_item.setVisibility(View.GONE);
        // Computed once when the menu opens, so changing the skip setting while the menu is open
        // has no effect on this menu.
        boolean needConfirm = hasConversation && !AppConfig.getInstance().isModeSwitchConfirmSkipped();
        // In the confirmation path, Cancel only closes the dialog. The positive button closes the
        // menu before calling onPPtClick, so the dismiss listener's onClose runs first.
        ppt_item.setOnClickListener(v -> {
            if (needConfirm) {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity).build();
                customAlertDialog.setTitle("切换模式将开启新对话").setMessage("切换后将自动开启新对话，未完成对话在后台继续，是否确认切换？").setTipVisible(true)
                        .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (customAlertDialog != null && customAlertDialog.isShowing()) {
                                    customAlertDialog.dismiss();
                                }
                            }
                        }).setPositiveButton("开启新对话", R.color.phone_code_resend, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                moreWindow.dismiss();
                                callback.onPPtClick();
                            }
                        }).show();
            } else {
                moreWindow.dismiss();
                callback.onPPtClick();
            }
        });
        tw_item.setOnClickListener(v -> {
            if (needConfirm) {
                new CustomAlertDialog(activity).build().setTitle("切换模式将开启新对话").setMessage("切换后将自动开启新对话，未完成对话在后台继续，是否确认切换？").setTipVisible(true)
                        .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).setPositiveButton("开启新对话", R.color.phone_code_resend, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                moreWindow.dismiss();
                                callback.onTwCLick();
                            }
                        }).show();
            } else {
                moreWindow.dismiss();
                callback.onTwCLick();
            }
        });
        chuangyi_item.setOnClickListener(v -> {
            if (needConfirm) {
                new CustomAlertDialog(activity).build().setTitle("切换模式将开启新对话").setMessage("切换后将自动开启新对话，未完成对话在后台继续，是否确认切换？").setTipVisible(true)
                        .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).setPositiveButton("开启新对话", R.color.phone_code_resend, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                moreWindow.dismiss();
                                callback.onCyCLick();
                            }
                        }).show();
            } else {
                moreWindow.dismiss();
                callback.onCyCLick();
            }
        });
        code_item.setOnClickListener(v -> {
            if (needConfirm) {
                new CustomAlertDialog(activity).build().setTitle("切换模式将开启新对话").setMessage("切换后将自动开启新对话，未完成对话在后台继续，是否确认切换？").setTipVisible(true)
                        .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).setPositiveButton("开启新对话", R.color.phone_code_resend, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                moreWindow.dismiss();
                                callback.onCodeCLick();
                            }
                        }).show();
            } else {
                moreWindow.dismiss();
                callback.onCodeCLick();
            }
        });
        yj_item.setOnClickListener(v -> {
            if (needConfirm) {
                new CustomAlertDialog(activity).build().setTitle("切换模式将开启新对话").setMessage("切换后将自动开启新对话，未完成对话在后台继续，是否确认切换？").setTipVisible(true)
                        .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).setPositiveButton("开启新对话", R.color.phone_code_resend, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                moreWindow.dismiss();
                                callback.onYjCLick();
                            }
                        }).show();
            } else {
                moreWindow.dismiss();
                callback.onYjCLick();
            }
        });
        // Data mode goes through the generic onItemCLick with the engine_da key and no usage text.
        data_item.setOnClickListener(v -> {
            if (needConfirm) {
                new CustomAlertDialog(activity).build().setTitle("切换模式将开启新对话").setMessage("切换后将自动开启新对话，未完成对话在后台继续，是否确认切换？").setTipVisible(true)
                        .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).setPositiveButton("开启新对话", R.color.phone_code_resend, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                moreWindow.dismiss();
                                callback.onItemCLick("engine_da", "");
                            }
                        }).show();
            } else {
                moreWindow.dismiss();
                callback.onItemCLick("engine_da", "");
            }
        });
        // The agent row does not switch straight away. ModeSwitchClickListener first confirms if
        // needed and then checks the agent quota with the server, and only a usable quota leads to
        // onItemCLick.
        agent_item.setOnClickListener(new ModeSwitchClickListener(needConfirm, activity, moreWindow, callback));
        // A measure spec of 0 is UNSPECIFIED with size 0, so the menu reports its natural size,
        // which is then used to place it.
        moreView.measure(0, 0);
        int menuWidth = moreView.getMeasuredWidth();
        int menuHeight = moreView.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // x centres the menu on the anchor, shifted 42dp right when shiftRight is set, plus 4dp. y
        // puts the menu's bottom 6dp below the anchor's top. Example at density 3: anchor x=400,
        // width 120, menu 500 wide and 900 tall, anchor y=1800, no shift gives x = 400 + 60 - 250
        // + 12 = 222 and y = 1800 - 900 + 18 = 918.
        int parentX = location[0];
        int parentY = location[1];
        // 菜单水平居中于锚点上方
        moreWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
                (shiftRight ? parentX + ScreenUtils.dp2px(42) : parentX) + anchor.getWidth() / 2 - menuWidth / 2 + ScreenUtils.dp2px(activity, 4),
                parentY - menuHeight + ScreenUtils.dp2px(6));
        moreWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                callback.onClose();
            }
        });
        return moreWindow;
    }

    /**
     * Offers take-photo and album choices next to parent. The menu is placed above parent when
     * there is room and below it otherwise, and is kept inside the right edge. onClose is called
     * on dismiss without a null check, so callback must be non-null.
     */
    public static void showPhotoSelectMenu(Activity activity, View parent, PopupActionCallback callback) {

        if (activity == null) {
            return;
        }
        PopupWindow popupWindow = new PopupWindow(activity);
        ViewGroup moreView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.menu_select_photo_layout, null);


        popupWindow.setContentView(moreView);
        // Only ChatPagerActivity gets the immersive flags on this popup.
        if (activity instanceof ChatPagerActivity) {
            popupWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |  // 隐藏导航栏
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.more_popup_window_bg));
        popupWindow.setElevation(50);
        popupWindow.setOutsideTouchable(true);
        if (!AppConfig.getInstance().disablePopupFocus) {
            popupWindow.setFocusable(true);
        }
        View take_photoitem = moreView.findViewById(R.id.ll_take_photo);
        View album_item = moreView.findViewById(R.id.ll_photo);
        View dividerView = moreView.findViewById(R.id.view_divider);
        if (ThemeUtils.isDarkMode(AppContext.getInstance().getContext())) {
            dividerView.setBackgroundColor(Color.parseColor("#1FE7E8E9"));
        } else {
            dividerView.setBackgroundColor(Color.parseColor("#F5F5F5"));
        }

        // Both rows do nothing, and leave the menu open, when callback is null.
        take_photoitem.setOnClickListener(v -> {
            if (callback != null) {
                callback.onTakePhoto();
                popupWindow.dismiss();
            }
        });
        album_item.setOnClickListener(v -> {
            if (callback != null) {
                callback.OpenAblum();
                popupWindow.dismiss();
            }
        });
        /*
         * 测量popuView每个子view的大小
         * 第一步:构建一个宽，高为wrap_content的测量规格
         * 第二步:将测量规格传递给measure()方法，通知系统按照规定的规格测量大小
         * 第三步:接着通过获取测量后的宽高最终确定popuwindow的具体宽高
         */
        moreView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int menuWidth = moreView.getMeasuredWidth();
        int menuHeight = moreView.getMeasuredHeight();
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        int parentX = location[0];
        int parentY = location[1];
        // Despite its name, this is the y of the parent's bottom edge on screen.
        int windowHeight = parentY + parent.getHeight();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int margin = ScreenUtils.dp2px(14);
        // Vertical choice. If the parent's top leaves room for the measured menu height, the menu
        // sits above with a 20px gap; otherwise it starts at the parent's bottom. For example,
        // with parentY 1500 and menuHeight 300, y = 1500 - 300 - 20 = 1180.
        if (parentY >= menuHeight) {
            parentY = parentY - menuHeight - 20;
        } else {
            parentY = windowHeight;
        }

        // Horizontal choice. If the menu would cross the 14dp right margin it is pinned there;
        // otherwise it shifts 48dp left of the parent. Example with a 1080px screen at density 3
        // and a 400px menu: parentX 800 gives 1200 > 1038, so x = 1080 - 42 - 400 = 638. parentX
        // 300 gives x = 300 - 144 = 156.
        if (parentX + menuWidth > screenWidth - margin) {
            parentX = screenWidth - margin - menuWidth;
        } else {
            parentX = parentX - ScreenUtils.dp2px(48);
        }
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, parentX, parentY);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                callback.onClose();
            }
        });
    }

    /**
     * Older quick/think picker driven by AppConfig's think mode and think level. When modelDesc
     * contains "5.1", think is a plain checked option. Otherwise the think row opens the level
     * menu and shows the level as its subtitle. A gone activity returns quietly, and callback must
     * be non-null for the dismiss listener.
     */
    public static void showModelChooseMenu(Activity activity, String modelDesc, View parent, PopupActionCallback callback) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        PopupWindow popupWindow = new PopupWindow(activity);
        ViewGroup moreView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.menu_model_choose_layout, null);
        popupWindow.setContentView(moreView);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.more_popup_window_bg));
        popupWindow.setElevation(50);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        int[] loc = new int[2];
        parent.getLocationOnScreen(loc);
        // The window is shown before its rows are wired. The position is 14dp from the left and
        // 30dp below parent's top.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, ScreenUtils.dp2px(14), loc[1] + ScreenUtils.dp2px(30));

        ImageView iv_quick_select = moreView.findViewById(R.id.iv_quick_select);
        ImageView iv_think_select = moreView.findViewById(R.id.iv_think_select);
        RelativeLayout ll_quick = moreView.findViewById(R.id.ll_quick);
        RelativeLayout ll_think = moreView.findViewById(R.id.ll_think);
        TextView tv_think_subtitle = moreView.findViewById(R.id.tv_think_subtitle);
        // Logs which of the two modes was active when the picker opened.
        Analytics.getInstance().sendClickWithValue("home", "model_switch_btn_click", AppConfig.getInstance().isThinkMode() ? "思考" : "快速");
        // 5.1模式 不展示思考强度
        if (!TextUtils.isEmpty(modelDesc) && modelDesc.contains("5.1")) {
            iv_think_select.setImageResource(R.drawable.icon_option_check);
            if (AppConfig.getInstance().isThinkMode()) {
                iv_quick_select.setVisibility(View.INVISIBLE);
                iv_think_select.setVisibility(View.VISIBLE);
            } else {
                iv_quick_select.setVisibility(View.VISIBLE);
                iv_think_select.setVisibility(View.INVISIBLE);
            }
        } else {
            // Here the think row's icon is the level icon instead of a check, so only the quick
            // row's check is toggled.
            iv_think_select.setImageResource(R.drawable.icon_zero_level);
            if (AppConfig.getInstance().isThinkMode()) {
                iv_quick_select.setVisibility(View.INVISIBLE);
                // A stored level of 1 picks the first label; any other level picks the second.
                tv_think_subtitle.setText(AppConfig.getInstance().getThinkLevel() == 1 ? "深度" : "标准");
            } else {
                iv_quick_select.setVisibility(View.VISIBLE);
                tv_think_subtitle.setText("处理复杂任务");
            }
        }

        // Quick mode only clears the think flag; the stored level is left as it is.
        ll_quick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().setThinkMode(false);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        // In the "5.1" case, think mode is switched on directly. Otherwise the level menu opens,
        // and its onClose closes this picker as well, so choosing a level or dismissing that menu
        // closes both.
        ll_think.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(modelDesc) && modelDesc.contains("5.1")) {
                    AppConfig.getInstance().setThinkMode(true);
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                } else {
                    showZeroLevelMenu(activity, moreView, new PopupActionCallback() {
                        @Override
                        public void onClose() {
                            if (popupWindow != null) {
                                popupWindow.dismiss();
                            }
                        }
                    });
                }
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                callback.onClose();
            }
        });

    }

    /**
     * Lets the user turn automatic networking on or off. The choice is reported through
     * callback.setCurrentPPtModel as "1" or "0". curParam "1" checks the open row; any other
     * value, null included, checks the close row.
     */
    public static void showNetworkSwitchMenu(Activity activity, View parent, String curParam, PopupActionCallback callback) {
        if (!isActivityAlive(activity)) {
            return;
        }
        // The popup always attaches through the decor view; parent only provides the position.
        View decorView = activity.getWindow().getDecorView();
        // If parent is detached, attachment is checked on the decor view instead, and a detached
        // decor view stops the method.
        View anchor = parent;
        if (!isViewAttached(parent)) {
            if (activity.getWindow() != null) {
                anchor = activity.getWindow().getDecorView();
            }
        }
        if (!isViewAttached(anchor)) {
            return;
        }
        PopupWindow moreWindow = new PopupWindow(activity);

        ViewGroup moreView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.menu_netmodel_choose_layout, null);
        moreWindow.setContentView(moreView);
        moreWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.more_popup_window_bg));
        moreWindow.setElevation(10);
        moreWindow.setFocusable(true);
        moreWindow.setOutsideTouchable(true);
        int[] location = new int[2];
        // With a null parent the location stays (0, 0), so the menu opens at (-60dp, 30dp).
        if (parent != null) {
            parent.getLocationOnScreen(location);
        }
        // Placed 60dp left of parent and 30dp below its top.
        moreWindow.showAtLocation(decorView, Gravity.NO_GRAVITY, location[0] - ScreenUtils.dp2px(60), location[1] + ScreenUtils.dp2px(30));
        ImageView iv_open_select = moreView.findViewById(R.id.iv_open_select);
        ImageView iv_close_select = moreView.findViewById(R.id.iv_close_select);

        RelativeLayout ll_close = moreView.findViewById(R.id.ll_close);
        RelativeLayout ll_open = moreView.findViewById(R.id.ll_open);
        if (TextUtils.equals("1", curParam)) {
            iv_open_select.setVisibility(View.VISIBLE);
            iv_close_select.setVisibility(View.INVISIBLE);
        } else {
            iv_close_select.setVisibility(View.VISIBLE);
            iv_open_select.setVisibility(View.INVISIBLE);
        }
        // Each choice logs its analytics value, reports the new value, and closes the menu, which
        // then fires onClose.
        ll_open.setOnClickListener(v -> {
            Analytics.getInstance().sendClickWithValue("chat", "network_switch_click", "自动");
            // 切换为开
            if (callback != null) {
                callback.setCurrentPPtModel("1");
            }
            if (moreWindow != null) {
                moreWindow.dismiss();
            }

        });
        ll_close.setOnClickListener(v -> {
            Analytics.getInstance().sendClickWithValue("chat", "network_switch_click", "关闭");
            // 切换为关
            if (callback != null) {
                callback.setCurrentPPtModel("0");
            }
            if (moreWindow != null) {
                moreWindow.dismiss();
            }
        });

        moreWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (callback != null) {
                    callback.onClose();
                }
            }
        });
    }

    /**
     * Shows a single delete action below parent, centred on the screen. The dismiss listener is
     * empty, so only a delete tap reaches the callback.
     */
    public static void showSearchResultMenu(Context mContext, View parent, PopupActionCallback callback) {
        if (mContext == null) {
            return;
        }
        PopupWindow moreWindow = new PopupWindow(mContext);
        ViewGroup moreView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.menu_search_result_action_layout, null);
        moreWindow.setContentView(moreView);
        moreWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        moreWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.more_popup_window_bg));
        moreWindow.setElevation(50);
        moreWindow.setFocusable(true);
        moreWindow.setOutsideTouchable(true);

        LinearLayout del_item = moreView.findViewById(R.id.ll_history_delete);
        del_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDel();
                }
                moreWindow.dismiss();
            }
        });
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        int parentY = location[1];
        // Centres an assumed 192dp width. On a 1080px screen at density 3, x = (1080 - 576) / 2 =
        // 252, and y is parent's bottom minus 20dp.
        moreWindow.showAtLocation(parent, Gravity.NO_GRAVITY, (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dp2px(mContext, 192)) / 2, parentY + parent.getHeight() - ScreenUtils.dp2px(mContext, 20));
        moreWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * Level picker for think mode, shown at a fixed x of 102dp (14 + 88) and 57dp below parent's
     * top, and attached through the decor view. It returns without calling onClose if the
     * activity, window or decor view is unusable, or if the token is rejected. Otherwise
     * callback.onClose runs on dismiss, so callback must be non-null.
     */
    public static void showZeroLevelMenu(Activity activity, View parent, PopupActionCallback callback) {
        if (!isActivityAlive(activity)) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        View anchor = window.getDecorView();
        if (!isViewAttached(anchor)) {
            return;
        }
        PopupWindow popupWindow = new PopupWindow(activity);
        ViewGroup moreView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.menu_zerolevel_choose_layout, null);
        popupWindow.setContentView(moreView);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.more_popup_window_bg));
        popupWindow.setElevation(50);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        //计算弹框的位置
        int[] loc = new int[2];
        parent.getLocationOnScreen(loc);
        int offX = ScreenUtils.dp2px(14);
        int offY = loc[1];
        try {
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, offX + ScreenUtils.dp2px(88), offY + ScreenUtils.dp2px(57));
        } catch (WindowManager.BadTokenException ignored) {
            return;
        }

        ImageView iv_zero_one_select = moreView.findViewById(R.id.iv_zero_one_select);
        ImageView iv_zero_two_select = moreView.findViewById(R.id.iv_zero_two_select);
        RelativeLayout ll_zero_one = moreView.findViewById(R.id.ll_zero_one);
        RelativeLayout ll_zero_two = moreView.findViewById(R.id.ll_zero_two);
        Log.d("dev", "showZeroLevelChoose: " + AppConfig.getInstance().getThinkLevel());
        // No check mark while think mode is off. With think mode on, level 0 checks the first row
        // and any other level checks the second.
        if (!AppConfig.getInstance().isThinkMode()) {
            iv_zero_one_select.setVisibility(View.INVISIBLE);
            iv_zero_two_select.setVisibility(View.INVISIBLE);
        } else {
            if (AppConfig.getInstance().getThinkLevel() == 0) {
                iv_zero_one_select.setVisibility(View.VISIBLE);
                iv_zero_two_select.setVisibility(View.INVISIBLE);
            } else {
                iv_zero_one_select.setVisibility(View.INVISIBLE);
                iv_zero_two_select.setVisibility(View.VISIBLE);
            }
        }

        // Either row turns think mode on and stores its level (0 or 1) before closing, so a level
        // choice also leaves quick mode.
        ll_zero_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().setThinkMode(true);
                AppConfig.getInstance().setThinkLevel(0);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        ll_zero_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().setThinkMode(true);
                AppConfig.getInstance().setThinkMode(true);
                AppConfig.getInstance().setThinkLevel(1);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                callback.onClose();
            }
        });
    }

    /**
     * Counts a view as attached when it has its own window token or an application window token. A
     * null view is never attached.
     */
    public static boolean isViewAttached(View view) {
        if (view == null) {
            return false;
        }
        return view.getWindowToken() != null || view.getApplicationWindowToken() != null;
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Same test as isActivityAlive, used where the question is whether a popup can still touch the
     * activity.
     */
    public static boolean canShowPopup(Activity activity) {
        return isActivityAlive(activity);
    }

    /**
     * Closes the registered panel only if it is showing, and clears the field in either case.
     */
    public static void dismissCurrentPopup() {
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
        }
        currentPopup = null;
    }

    public static void setCurrentPopup(PopupWindow popupWindow) {
        currentPopup = popupWindow;
    }

    /**
     * Handles a mode tap in the file panel. A guest is sent to login with no event logged and the
     * panel left open. Otherwise the click is logged under its clickType, and then, after a
     * confirmation when needConfirm is set, the mode is passed to setCurrentPPtModel and the panel
     * is closed.
     */
    public static void onModeItemClick(Activity activity, String clickType, PopupActionCallback callback, String mode, PopupWindow popupWindow, boolean needConfirm, String currentMode) {
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(activity);
            return;
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("ct", clickType);
        Analytics.getInstance().sendClickWithParams("chat", paramsMap);
        if (needConfirm) {
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity).build();
            customAlertDialog.setTitle("切换模式将开启新对话").setMessage("切换后将自动开启新对话，未完成对话在后台继续，是否确认切换？").setTipVisible(true)
                    .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (customAlertDialog != null && customAlertDialog.isShowing()) {
                                customAlertDialog.dismiss();
                            }
                        }
                    }).setPositiveButton("开启新对话", R.color.phone_code_resend, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                // 再次选择当前模式时取消该模式
                                callback.setCurrentPPtModel(TextUtils.equals(currentMode, mode) ? "" : mode);
                            }
                            popupWindow.dismiss();
                        }
                    }).show();
        } else {
            if (callback != null) {
                // Tapping the mode that is already active sends "" to clear it. For example,
                // currentMode engine_ppt with mode engine_ppt sends "", while currentMode
                // engine_da with mode engine_ppt sends engine_ppt.
                callback.setCurrentPPtModel(TextUtils.equals(currentMode, mode) ? "" : mode);
            }
            popupWindow.dismiss();
        }
    }

    /**
     * Opens the full-screen bottom panel with file entries, the network row and the five mode
     * items. It tints the status bar while open and restores it on close. Nothing happens unless
     * the activity is alive and parent is attached. agentFlags is the active mode and decides
     * which item is checked, and modeChange decides whether switching asks for confirmation.
     */
    public static void showFileOperateDialog(Activity activity, String agentFlags, View parent, String curParam, String chatType, boolean modeChange, PopupActionCallback callback) {
        if (!isActivityAlive(activity) || !isViewAttached(parent)) {
            return;
        }
        // Closes any earlier panel first, so only one panel is registered and only one tint is
        // active.
        dismissCurrentPopup();
        // The colour before tinting is saved so it can be restored on dismiss, or straight away if
        // showing fails.
        int originColor = activity.getWindow().getStatusBarColor();
        int newColor = Color.parseColor("#99000000");
        activity.getWindow().setStatusBarColor(newColor);
        PopupWindow popupWindow = new PopupWindow(activity);
        // Registered before showing; the dismiss listener clears it again.
        currentPopup = popupWindow;
        ViewGroup moreView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_select_file_operate, null);
        popupWindow.setContentView(moreView);
        popupWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |  // 隐藏导航栏
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // A transparent background with match-parent size makes the popup cover the screen, and
        // the layout draws its own dimmed area and bottom panel.
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(android.R.color.transparent));
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setElevation(50);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        FileOperateLayout file_operate_layout = moreView.findViewById(R.id.file_operate_layout);
        // For chat types that hide file entries, the local file, cloud knowledge and WeChat file
        // entries are all hidden together.
        if (AgentTypeChecker.isFileEntryHidden(chatType)) {
            file_operate_layout.hideFileEntry();
            file_operate_layout.hideCloudKnowledgeEntry();
            file_operate_layout.hideWxFileEntry();
        }
        // Any action inside the file layout closes the whole panel.
        file_operate_layout.setOnActionCallback(() -> {
            popupWindow.dismiss();
            return null;
        });
        View emptyPanel = moreView.findViewById(R.id.bottom_panel);
        View netmodelItem = moreView.findViewById(R.id.layout_network);
        TextView tv_net_desc = moreView.findViewById(R.id.tv_model_network);
        ImageView iv_net_show = moreView.findViewById(R.id.iv_model_network);
        if (TextUtils.equals("1", curParam)) {
            tv_net_desc.setText("自动联网");
        } else {
            tv_net_desc.setText("关闭联网");
        }
        // The arrow points down while the network menu is closed.
        iv_net_show.setImageResource(R.drawable.icon_aidraw_down);

        // Opens the network menu anchored to the label, with the arrow turned up.
        // NetworkSwitchCallback writes the chosen value back, resets the arrow and label, and
        // forwards the value to the caller.
        netmodelItem.setOnClickListener(v -> {
            if (!isActivityAlive(activity)) {
                return;
            }

            iv_net_show.setImageResource(R.drawable.icon_aidraw_up);
            // A one-element array gives the callback a slot it can write the new value into. The
            // slot is filled from curParam on every tap.
            final String[] netMode = {curParam};
            Analytics.getInstance().sendClickWithValue("chat", "network_switch_btn_click", TextUtils.equals("1", netMode[0]) ? "自动" : "关闭");
            showNetworkSwitchMenu(activity, tv_net_desc, netMode[0], new NetworkSwitchCallback(netMode, iv_net_show, tv_net_desc, callback));
        });
        // While any mode flag is set, the network row is greyed out and does not respond to taps.
        if (!TextUtils.isEmpty(agentFlags)) {
            netmodelItem.setEnabled(false);
            netmodelItem.setAlpha(0.5f);
        }

        View agent_mode_item = moreView.findViewById(R.id.item_agent);
        View research_mode_item = moreView.findViewById(R.id.item_research);
        View ppt_mode_item = moreView.findViewById(R.id.item_ppt);
        View data_mode_item = moreView.findViewById(R.id.item_data);
        View poster_mode_item = moreView.findViewById(R.id.item_poster);
        View agent_model_item = moreView.findViewById(R.id.ll_agent_model);

        // Tapping the dimmed area around the panel closes it.
        moreView.setOnClickListener(v -> popupWindow.dismiss());
        if (AgentTypeChecker.isAgentModelVisible(chatType)) {
            agent_model_item.setVisibility(View.VISIBLE);
        } else
            agent_model_item.setVisibility(View.GONE);

        ImageView iv_agent = moreView.findViewById(R.id.iv_agent);
        TextView tv_agent = moreView.findViewById(R.id.tv_agent);
        ImageView iv_agent_check = moreView.findViewById(R.id.iv_agent_check);

        ImageView iv_research = moreView.findViewById(R.id.iv_research);
        TextView tv_research = moreView.findViewById(R.id.tv_research);
        ImageView iv_research_check = moreView.findViewById(R.id.iv_research_check);

        ImageView iv_ppt = moreView.findViewById(R.id.iv_ppt);
        TextView tv_ppt = moreView.findViewById(R.id.tv_ppt);
        ImageView iv_ppt_check = moreView.findViewById(R.id.iv_ppt_check);

        ImageView iv_data = moreView.findViewById(R.id.iv_data);
        TextView tv_data = moreView.findViewById(R.id.tv_data);
        ImageView iv_data_check = moreView.findViewById(R.id.iv_data_check);

        ImageView iv_poster = moreView.findViewById(R.id.iv_poster);
        TextView tv_poster = moreView.findViewById(R.id.tv_poster);
        ImageView iv_poster_check = moreView.findViewById(R.id.iv_poster_check);

        // A click listener makes the bottom panel clickable, so taps on its empty parts are
        // consumed instead of reaching the root view and closing the panel.
        emptyPanel.setOnClickListener(v -> {
            // Disable click background
        });

        // Each mode item passes its own analytics key and engine key. modeChange becomes
        // needConfirm, and agentFlags becomes the current mode used for the clear-on-repeat rule.
        agent_mode_item.setOnClickListener(v -> onModeItemClick(activity, "main_chat_agent_mode_click", callback, "engine_agent", popupWindow, modeChange, agentFlags));
        research_mode_item.setOnClickListener(v -> onModeItemClick(activity, "main_chat_yj_mode_click", callback, "engine_research", popupWindow, modeChange, agentFlags));
        ppt_mode_item.setOnClickListener(v -> onModeItemClick(activity, "main_chat_ppt_mode_click", callback, "engine_ppt", popupWindow, modeChange, agentFlags));
        data_mode_item.setOnClickListener(v -> onModeItemClick(activity, "main_chat_data_mode_click", callback, "engine_da", popupWindow, modeChange, agentFlags));
        poster_mode_item.setOnClickListener(v -> onModeItemClick(activity, "main_chat_poster_mode_click", callback, "engine_poster", popupWindow, modeChange, agentFlags));
        // If showing fails, the status bar colour is restored straight away. The method returns
        // before the dismiss listener, item states and initPhotoview are set up.
        try {
            popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        } catch (WindowManager.BadTokenException | IllegalStateException ignored) {
            if (isActivityAlive(activity)) {
                activity.getWindow().setStatusBarColor(originColor);
            }
            return;
        }
        // Dismissal unregisters the panel and restores the status bar only while the activity is
        // alive, then calls onClose.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setCurrentPopup(null);
                if (canShowPopup(activity)) {
                    activity.getWindow().setStatusBarColor(originColor);
                }
                if (callback != null) {
                    callback.onClose();
                }
            }


        });
        // Checks the item whose engine key equals agentFlags; with a null or unknown flag, no item
        // is checked.
        updateModeItemState(agentFlags, "engine_agent", iv_agent, tv_agent, iv_agent_check, R.drawable.icon_agent_mode, R.drawable.icon_agent_mode_check);
        updateModeItemState(agentFlags, "engine_research", iv_research, tv_research, iv_research_check, R.drawable.icon_yj_mode, R.drawable.icon_yj_mode_check);
        updateModeItemState(agentFlags, "engine_ppt", iv_ppt, tv_ppt, iv_ppt_check, R.drawable.icon_ppt_mode, R.drawable.icon_ppt_mode_check);
        updateModeItemState(agentFlags, "engine_da", iv_data, tv_data, iv_data_check, R.drawable.icon_data_mode, R.drawable.icon_data_mode_check);
        updateModeItemState(agentFlags, "engine_poster", iv_poster, tv_poster, iv_poster_check, R.drawable.icon_chuangyi_mode,
                R.drawable.icon_chuangyi_mode_check);
        // Called last, after the panel is showing, so the caller can configure the file layout.
        if (callback != null) {
            callback.initPhotoview(file_operate_layout);
        }
    }

    /**
     * Wraps a plain Runnable as the delete callback of showSearchResultMenu. A null Runnable makes
     * delete just close the menu.
     */
    public static void showSearchResultMenuWithCallback(Context context, View parent, Runnable onDeleteCallback) {
        showSearchResultMenu(context, parent, new PopupActionCallback() {
            @Override
            public void onDel() {
                if (onDeleteCallback != null) {
                    onDeleteCallback.run();
                }
            }
        });
    }

    /**
     * Entry point used by the agent mode row and its confirmation button; it goes straight to the
     * server quota check.
     */
    public static void reloadAgentUsage(PopupWindow moreWindow, PopupActionCallback callback, Activity mContext) {
        checkClawAgentUsage(moreWindow, callback, mContext);
    }

    /**
     * Asks the server for the agent usage quota asynchronously. With quota left, it closes
     * moreWindow and selects engine_agent. With the quota used up, it hands off to the usage
     * dialog. On failure it shows the server message and closes the window. A response without
     * usage info does nothing, and the window stays open.
     */
    public static void checkClawAgentUsage(PopupWindow moreWindow, PopupActionCallback callback, Activity mContext) {
        AMServer.getClawAgentUseInfo(new AMRetrofitCallback<ClawAgentData>() {
            @Override
            public void success(ClawAgentData response) {
                if (response != null && response.agent_usage_info != null) {
                    if (response.agent_usage_info.can_use) {
                        moreWindow.dismiss();
                        // The usage text is the remaining count over the total. For example,
                        // over_count 3 and total_count 10 give "剩余3/10".
                        callback.onItemCLick("engine_agent", "剩余"+response.agent_usage_info.over_count+"/"+response.agent_usage_info.total_count);
                    } else {
                        showAgentUsageExceeded(moreWindow, callback, mContext, response.agent_usage_info);
                    }
                }
            }

            @Override
            public void failed(int ret, String msg) {
                ToastUtils.showToastAsync(msg);
                moreWindow.dismiss();
            }
        });
    }

    public static void showAgentUsageExceeded(PopupWindow moreWindow, PopupActionCallback callback, Activity mContext, ClawAgentData.AgentUsageInfo agentUsageInfo) {
        showAgentUsageDialog(moreWindow, callback, mContext, agentUsageInfo);
    }

    /**
     * Decides what happens once the quota is used up. A member status other than 2, or status 2 at
     * the vip level, opens the membership page. Status 2 at the svip level shows an explanation
     * dialog with the quota text. In all three cases the method returns and moreWindow stays open.
     * Any other level, or a null context or info, falls through to closing the window and entering
     * agent mode.
     */
    public static void showAgentUsageDialog(PopupWindow moreWindow, PopupActionCallback callback, Activity mContext, ClawAgentData.AgentUsageInfo agentUsageInfo) {
        if (mContext != null && agentUsageInfo != null) {
            SpannableStringBuilder mssageText = PptModelHelper.buildAgentQuotaText(mContext, agentUsageInfo);

            String member_status = AppConfig.getInstance().getMemberLevel();

            // The dialog is built before the checks but is shown only in the svip branch.
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(mContext).build();
            if (AppConfig.getInstance().getMemberStatus() != 2) {
                ActivateMemberActivity.gotoActivateMemberActivity(mContext, "vip_agent_final_pay");
                return;
            }
            if (AppConfig.getInstance().getMemberStatus() == 2 && TextUtils.equals("vip", member_status)) {
                ActivateMemberActivity.gotoActivateMemberActivity(mContext, "vip_agent_final_pay");
                return;
            }
            if (AppConfig.getInstance().getMemberStatus() == 2 && TextUtils.equals("svip", member_status)) {
                customAlertDialog.setTitle("Agent模式说明")
                        .setMessage(mssageText)
                        .setTipVisible(false)
                        .setPositiveButton(mContext.getString(R.string.i_know), R.color.action_sheet_blue, v -> {
                            onKnowClick(v);
                        }).show();
                return;
            }
        }
        // Fall-through path: it closes the menu and selects engine_agent with the remaining/total
        // text, the same way a usable quota does.
        moreWindow.dismiss();
        callback.onItemCLick("engine_agent", "剩余"+agentUsageInfo.over_count+"/"+agentUsageInfo.total_count);
    }

    public static void onKnowClick(View v) {
        // 知道了按钮的点击处理，当前为空实现
    }

    /**
     * Shows a full-screen first-run guide with an optional title, an HTML description, a button
     * label and a background image. callback runs once the guide is gone. It also runs straight
     * away if the activity is finishing or destroyed, either on entry or just before showing, so
     * the caller's next step happens in every case.
     */
    public static void showFirstGuideDialog(Activity activity, String title, String desc, String btnDesc, String bgPicUrl, Runnable callback) {
        if (!isActivityAlive(activity)) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        // A translucent, title-less theme lets the layout cover the whole screen.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        ViewGroup moreView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_first_guide, null);

        dialog.setContentView(moreView);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // Transparent status and navigation bars with layout-fullscreen flags let the guide draw
        // under the system bars. Clearing the dim flag leaves any darkening to the layout itself.
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        View ll_content = moreView.findViewById(R.id.bottom_panel);
        View ll_close = moreView.findViewById(R.id.iv_close);
        TextView tv_title = moreView.findViewById(R.id.tv_first_guide_title);
        TextView tv_desc = moreView.findViewById(R.id.tv_first_guide_subtitle);
        TextView tv_btn_desc = moreView.findViewById(R.id.tv_start_experience);
        ImageView iv_bg = moreView.findViewById(R.id.vv_first_guide);
        // Dark mode gives the button the white background with black text; light mode gives it the
        // black background with white text.
        if (ThemeUtils.isDarkMode()) {
            tv_btn_desc.setBackgroundResource(R.drawable.btn_white_bg);
            tv_btn_desc.setTextColor(Color.BLACK);
        } else {
            tv_btn_desc.setBackgroundResource(R.drawable.btn_black_bg);
            tv_btn_desc.setTextColor(Color.WHITE);
        }

        // Empty or null texts keep the layout's own defaults.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        if (!TextUtils.isEmpty(desc)) {
            // Both the two-character sequence \n and real line breaks become <br> before the text
            // is passed to HtmlCompat.a.
            desc = desc.replace("\\n", "<br>");
            desc = desc.replace("\n", "<br>");
            tv_desc.setText(HtmlCompat.fromHtml(desc, 0));
        }
        if (!TextUtils.isEmpty(btnDesc)) {
            tv_btn_desc.setText(btnDesc);
        }
        // The background image is loaded only when a URL is given; otherwise the image view keeps
        // its layout content.
        if (!TextUtils.isEmpty(bgPicUrl)) {
            Glide.with(activity).load(bgPicUrl).into(iv_bg);
        }

        // Taps on the content panel are consumed so they do not reach the root view. Taps on the
        // root, the close icon or the button all dismiss the guide.
        ll_content.setOnClickListener(v -> {
            // 点击内容区域不处理
        });
        ll_close.setOnClickListener(v -> dialog.dismiss());
        tv_btn_desc.setOnClickListener(v -> dialog.dismiss());
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Every way of closing the dialog, including a touch outside and the Back key, ends in the
        // callback.
        dialog.setOnDismissListener(di -> {
            if (callback != null) {
                callback.run();
            }
        });

        // The activity is checked again just before showing. If it died while the dialog was being
        // built, the callback runs without the dialog.
        if (isActivityAlive(activity)) {
            dialog.show();
            Window windowShow = dialog.getWindow();
            if (windowShow != null) {
                // The full-screen size is applied again after show, on the window that the shown
                // dialog uses.
                windowShow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } else if (callback != null) {
            callback.run();
        }
    }

}
