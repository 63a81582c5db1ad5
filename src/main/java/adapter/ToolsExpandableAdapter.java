/*
 * Backs an expandable list in which each group is a toolkit: a header with its label and exactly
 * one child, a two-column grid of that toolkit's tools drawn by a ToolsAdapter. editMode and the
 * long-press listener are kept here and passed into each new grid adapter when a child view is
 * built. Entering or leaving edit mode therefore refreshes the list so the grids are rebuilt with
 * the new mode. Group headers reuse convert views through a tag holder, while child views are
 * inflated anew on each call.
 */
package adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.AgentToolsData;
import com.torrator.qingyan.core.widget.drag.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.List;

import app.util3.CollectionUtils;

public class ToolsExpandableAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{


    /**
     * Handed to each ToolsAdapter that getChildView creates; a new value reaches only grids built
     * after the change.
     */
    public ToolsAdapter.LongPressListener listener;
    public boolean editMode;
    /**
     * notifyDataSetChanged makes the list rebuild child views, and each rebuild creates a grid
     * adapter with the current editMode.
     */
    public void exitEditMode() {
       editMode = false;
        notifyDataSetChanged();
    }
    public void enterEditMode() {
       editMode = true;
        notifyDataSetChanged();
    }
    public class  GroupViewHolder{
        public TextView title;
    }
    public Activity activity;
    public LayoutInflater inflater;
    public List<AgentToolsData.ToolkitsBean> groups;

    public void setListener(ToolsAdapter.LongPressListener listener) {
        this.listener = listener;
    }

    public ToolsExpandableAdapter(Activity activity,List<AgentToolsData.ToolkitsBean> groups) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * One child per group, because a single grid holds all of the group's tools.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // 返回组对应的子项数
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // 返回组对应的数据
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // 返回子项对应的数据
        return groups.get(groupPosition).getDetail();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // 返回组的 ID
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // 返回子项的 ID
        return childPosition;
    }

    /**
     * The ids are the positions themselves, so they stay stable only while groups keeps its order.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        // The holder is stored as the view tag so a recycled header skips findViewById. A null
        // group leaves whatever label the reused view already shows.
        if (null == convertView){
             convertView = inflater.inflate(R.layout.item_tools_goup_title, null);
            holder = new GroupViewHolder();
            holder.title =  convertView.findViewById(R.id.tv_item_name) ;
            convertView.setTag(holder);
        }else{
            holder = (GroupViewHolder) convertView.getTag();
        }
        if(groups.get(groupPosition) != null){
            holder. title.setText(groups.get(groupPosition).getLabel());
        }
        return convertView;
    }
    /**
     * These hold only the most recently built child's grid and adapter; each getChildView call
     * overwrites them.
     */
    public ExpandableHeightGridView gridView;
    public ToolsAdapter adapter;
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    // 返回子项显示的视图
        View childView = inflater.inflate(R.layout.item_tools_group_bottom, null);
        gridView = childView.findViewById(R.id.gv_tools_group);
    gridView.setExpanded(true);
     gridView.setNumColumns(2);
    gridView.setGravity(Gravity.CENTER);
    // When the check reports the detail list empty, an empty ToolsAdapter is used so the grid
    // still gets an adapter.
    if(!CollectionUtils.isCollectionEmpty(groups.get(groupPosition).getDetail())){

     adapter = new ToolsAdapter(activity, groups.get(groupPosition).getDetail(),editMode,listener);

     }else{
            adapter = new  ToolsAdapter(activity,new ArrayList<>(),editMode,listener);
    }
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(this);
    gridView.setOnItemLongClickListener(this);
        return childView;
}
    /**
     * Returning false makes the grid rows not selectable as children of the expandable list.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // 返回子项是否可选中
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }
}
