/*
 * Feeds a two-level list. Groups are maps read for "groupName", and the children of group g are
 * the maps in children at index g, each read for "cityName". Both levels reuse one row layout, and
 * group rows also show an icon that switches with the expanded state. Ids are plain positions and
 * are declared unstable.
 */
package com.beldario.cityguides204.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides204.R;

import java.util.ArrayList;
import java.util.Map;

public class CityExpandableAdapter extends BaseExpandableListAdapter {

    Context context;
    ArrayList<Map<String, String>> groups;
    /**
     * Parallel to groups by index: children.get(g) holds the rows under group g, so it needs at
     * least as many entries as groups has.
     */
    ArrayList<ArrayList<Map<String, String>>> children;
    ArrayList<Map<String, String>> footers;

    public CityExpandableAdapter(Context context, ArrayList<Map<String, String>> groups, ArrayList<ArrayList<Map<String, String>>> children, ArrayList<Map<String, String>> footers) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.footers = footers;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    /**
     * The id is just the position inside the group, so the same id appears in every group.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against the parent but not attached, so the parent's layout params apply to
            // the row.
            view = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }
        Map<String, String> item = children.get(groupPosition).get(childPosition);

        TextView textView = (TextView) view.findViewById(R.id.standart_listview_item_text);
        textView.setText(item.get("cityName"));

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.standart_listview_item_text);
        textView.setText(groups.get(groupPosition).get("groupName"));

        ImageView imageView = (ImageView) view.findViewById(R.id.standart_listview_item_icon);
        // Group rows always show the icon; child rows leave it as the layout inflates it.
        imageView.setVisibility(View.VISIBLE);
        // Expanded groups get the right-pointing chevron drawable and collapsed ones get the
        // expand-more drawable, chosen afresh on each redraw.
        if(isExpanded) {
            imageView.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
        } else {
            imageView.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
