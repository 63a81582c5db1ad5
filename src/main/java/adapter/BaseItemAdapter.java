package adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drakeet.multitype.ItemViewBinder;

/**
 * An item binder of the multi-type lists (com.drakeet.multitype.MultiTypeAdapter): subclasses make
 * the holder in onCreateItem and fill it in onBindItem.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseItemAdapter extends ItemViewBinder {

    public abstract RecyclerView.ViewHolder onCreateItem(LayoutInflater inflater, ViewGroup parent);

    public abstract void onBindItem(RecyclerView.ViewHolder holder, Object item);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return onCreateItem(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        onBindItem(holder, item);
    }
}
