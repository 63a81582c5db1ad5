/*
 * RecyclerView adapter for bottom-navigation entries that binds each entry's title and
 * theme-dependent icon and routes taps. A click does work only when a listener has been set
 * through setOnItemClick: it notifies the listener, sends a click analytics event, and then, for a
 * logged-out user, asks the server for chat status before navigating or opening login.
 * navigateToBottomItem checks the item's own login requirement first. It then sends link types
 * other than 0, 5 and 11 through BannerNavigator, using a BannerBean copied from the item, and
 * passes every other type back to the listener. Null items clear the row so that a recycled holder
 * shows nothing stale.
 */
package home;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.HomeWelcomeData;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import listener.BottomItemClickListener;
import navigation.BannerNavigator;

import java.util.HashMap;

import app.util3.Analytics;
import app.util3.ThemeUtils;
import app.util3.ViewExtKt;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.JsonUtils;

import adapter.BaseItemAdapter;

public class BottomItemAdapter extends BaseItemAdapter {

    private BottomItemClickListener itemClickListener;
    /**
     * Chooses the "home" or "chat" value for the pds analytics field.
     */
    private boolean isHomePage;

    private Activity activity;

    /**
     * Sent as the asid analytics field on every click.
     */
    private final String assistantId;

    public BottomItemAdapter(FragmentActivity activity, String assistantId, boolean isHomePage){
        this.activity = activity;
        this.assistantId = assistantId;
        this.isHomePage = isHomePage;
    }


    @Override
    public void onBindItem(RecyclerView.ViewHolder holder, Object item) {
        // The item must be a BottomData and the holder one created by onCreateItem; otherwise the
        // casts throw.
        BottomItemViewHolder itemHolder = (BottomItemViewHolder) holder;
        HomeBottomData.BottomData data = (HomeBottomData.BottomData) item;
        bindItem(itemHolder, data);
    }

    private void navigateToBottomItem(HomeBottomData.BottomData bean){
        // An item that needs login always sends a logged-out user to login, even after the server
        // check in the click handler allowed navigation.
        if (bean.isNeed_login() && !AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(activity);
            return;
        }
        // For example, link type 3 goes through BannerNavigator, while types 0, 5 and 11 are
        // handed back to the listener.
        if (bean.getLink_type() != 0 && bean.getLink_type() != 5 && bean.getLink_type() != 11) {
            Log.d("lyl", "gotoPage: " + JsonUtils.toJson(bean));
            // Copies the fields BannerNavigator reads and tags the source as "bottomnav" so the
            // destination can tell where the tap came from.
            HomeWelcomeData.BannerBean bannerBean = new HomeWelcomeData.BannerBean();
            bannerBean.setLink_type(bean.getLink_type());
            bannerBean.setLink(bean.getLink());
            bannerBean.setPrompt(bean.getPrompt());
            bannerBean.setParams(bean.getParams());
            bannerBean.setFromSource("bottomnav");
            bannerBean.setTitle(bean.getTitle());
            bannerBean.setLink_type(bean.getLink_type());
            BannerNavigator.navigate(bannerBean, activity, itemClickListener);
            return;
        }
        // Reached only from the click handler after its null check, so the listener is non-null
        // here.
        itemClickListener.onBottomItemClick(bean);
    }

    public void bindItem(BottomItemViewHolder holder, HomeBottomData.BottomData data) {
        if (data != null) {
            if (ThemeUtils.isDarkMode(holder.itemView.getContext())) {
                holder.container.setBackgroundResource(R.drawable.shape_bottom_item_dark);
                holder.titleView.setTextColor(holder.titleView.getResources().getColor(R.color.white));
            } else {
                holder.container.setBackgroundResource(R.drawable.shape_bottom_item);
                holder.titleView.setTextColor(holder.titleView.getResources().getColor(R.color.engine_text));
            }
            // Created once per bind and captured by the click lambda; every click writes the same
            // keys, so the map holds only the latest values.
            HashMap<String, Object> param = new HashMap<>();
            holder.titleView.setText(data.getTitle());
            // Icon visibility depends only on the light icon URL; in dark mode the dark URL is
            // loaded instead.
            if (!TextUtils.isEmpty(data.getIcon_light())) {
                holder.iconView.setVisibility(View.VISIBLE);
                if (ThemeUtils.isDarkMode(activity)) {
                    // Glide is given the application context, so the load is tied to the
                    // application lifecycle rather than to this activity.
                    Glide.with(AppContext.getInstance().getContext()).load(data.getIcon_dark()).placeholder(R.drawable.shape_news_bg).error(R.drawable.shape_news_bg).into(holder.iconView);
                } else {
                    Glide.with(AppContext.getInstance().getContext()).load(data.getIcon_light()).placeholder(R.drawable.shape_news_bg).error(R.drawable.shape_news_bg).into(holder.iconView);
                }
            } else {
                // Clearing cancels any load still pending from the item this recycled holder
                // showed before.
                Glide.with(AppContext.getInstance().getContext()).clear(holder.iconView);
                holder.iconView.setVisibility(View.GONE);
            }

            // Registered through throttleClicks with a 500 ms value; the lambda runs the whole
            // click path.
            ViewExtKt.throttleClicks(holder.container, 500L, (view) -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClickToMemory();
                    param.put("ct", "bottomnav_click");
                    param.put("asid", assistantId);
                    param.put("pds", isHomePage ? "home" : "chat");
                    Analytics.getInstance().sendClickWithParams("home", param);
                    //点击事件，看配置接口是否跳转到登录页
                    if (!AppConfig.getInstance().isLoggedIn()) {
                        AMServer.getChatStatus(new AMRetrofitCallback<LoginData>() {
                            @Override
                            public void failed(int code, String msg) {
                                // 配置拉取失败， 跳转到目标页面
                                navigateToBottomItem(data);
                            }

                            @Override
                            public void success(LoginData status) {
                                if (status.has_chance) {
                                    navigateToBottomItem(data);
                                } else {
                                    LoginActivity.gotoLoginActivity(activity);
                                }

                            }
                        });
                    } else {
                        navigateToBottomItem(data);
                    }

                }
                // The lambda must return a value for its Kotlin-facing type, so it returns null.
                return null;
            });
        } else {
            // A null item still gets the themed background and an empty title, and the icon load
            // is cleared, so a recycled row shows nothing left over.
            if (ThemeUtils.isDarkMode(holder.itemView.getContext())) {
                holder.container.setBackgroundResource(R.drawable.shape_bottom_item_dark);
                holder.titleView.setTextColor(holder.titleView.getResources().getColor(R.color.white));
            } else {
                holder.container.setBackgroundResource(R.drawable.shape_bottom_item);
                holder.titleView.setTextColor(holder.titleView.getResources().getColor(R.color.engine_text));
            }
            holder.titleView.setText(null);
            Glide.with(AppContext.getInstance().getContext()).clear(holder.iconView);
            holder.iconView.setVisibility(View.GONE);
            // Clears the view's click listener so an empty row does not route taps for an earlier
            // item.
            holder.container.setOnClickListener(null);
        }
    }

    @Override
    public BottomItemViewHolder onCreateItem(LayoutInflater inflater, ViewGroup viewGroup) {
        // Not attached here because RecyclerView attaches item views itself.
        View view = inflater.inflate(R.layout.item_home_bottom_tip, viewGroup, false);
        return new BottomItemViewHolder(view);
    }

    public void setOnItemClick(BottomItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Holds the title, icon and clickable container views that bindItem fills.
     */
    public static class BottomItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        LinearLayout container;
        private final ImageView iconView;
        public BottomItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            iconView = itemView.findViewById(R.id.iv_img);
            container = itemView.findViewById(R.id.rl_parent);
        }
    }


}
