/*
 * Feeds a list view from title/class pairs, showing only each pair's title in a reused or newly
 * inflated list_item row, while getItem returns the whole pair so a click handler can reach the
 * class.
 */
package com.raldanex.pel.config;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldanex.pel.R;

import java.util.List;

/**
 * Lists the configuration screens by title. Each item is the pair of a title and the screen's
 * activity class.
 */
public class BaseAdapterListConfig extends BaseAdapter {

    private final LayoutInflater mInflater;

    private final List<Pair<String, Class>> mItems;

    public BaseAdapterListConfig(Context context, LayoutInflater inflater, List<Pair<String, Class>> items) {
        mInflater = inflater;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay tied to positions rather than to items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; inflating against the parent with
        // attachToRoot false gives the row the parent's layout params without adding it to the
        // parent.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.list_item, parent, false);
        ((TextView) view.findViewById(R.id.text_view_title)).setText(mItems.get(position).first);
        return view;
    }
}
