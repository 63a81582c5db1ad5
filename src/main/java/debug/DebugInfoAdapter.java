/*
 * Holds debug text lines in an in-memory list and shows each one as a small TextView in a
 * ListView-style list. addLog appends to the list and notifies the list view, which then reads the
 * count and rows back through getCount and getView.
 */
package debug;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The call pages' debug log list (shown when debug is on): one line per entry, oldest first. */
public class DebugInfoAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> logs = new ArrayList<>();

    public DebugInfoAdapter(Context context) {
        this.context = context;
    }

    public void addLog(String log) {
        logs.add(log);
        // Without this notify, the list view would not redraw and new lines would stay hidden
        // until something else refreshed it.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    @Override
    public Object getItem(int position) {
        return logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Lines are only ever appended, so a row's position identifies its line for good.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row only when it is a TextView; the size of 10 is in sp, the TextView
        // default unit.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setTextSize(10);
        view.setText(logs.get(position));
        return view;
    }
}
