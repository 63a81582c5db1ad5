package listener;

import com.torrator.qingyan.bean.HomeBottomData;

/** Clicks on the chips below the chat input (home/BottomItemAdapter, navigation/BannerNavigator). */
public interface BottomItemClickListener {
    void on4oClick(String name);

    void onTextClick(String name);

    void onItemClickToMemory();

    void onBottomItemClick(HomeBottomData.BottomData bottomData);
}
