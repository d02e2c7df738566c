/*
 * Feeds a grid of value strings: each cell gets its one-based position and its string with strUnit
 * appended; TemperListAdapter sets strUnit to ℃.
 */
package com.inuker.bluetooth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.inuker.bluetooth.R;

import java.util.List;

/**
 * Grid of cell voltages: each cell shows its number (from 1) and its value.
 */
public class DianChiNumberAdapter extends BaseAdapter {

    private final Context mContext;
    private final String strUnit;
    private List<String> mDataList;

    public DianChiNumberAdapter(Context context, List<String> dataList) {
        this(context, dataList, "");
    }

    /**
     * Protected so subclasses can choose the unit; the public constructor passes an empty unit, so
     * values show exactly as given.
     */
    protected DianChiNumberAdapter(Context context, List<String> dataList, String strUnit) {
        this.mContext = context;
        this.mDataList = dataList;
        this.strUnit = strUnit;
    }

    public List<String> getmDataList() {
        return mDataList;
    }

    /**
     * Replaces the list reference, not its contents, and redraws; getmDataList returns that same
     * list.
     */
    public void setDataList(List<String> dataList) {
        mDataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public String getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when one is given; cell 0 then shows the index "1" and its value plus
        // the unit, so "25" becomes "25℃" under TemperListAdapter.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_grid_value, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tvGridIndex)).setText(String.valueOf(position + 1));
        ((TextView) convertView.findViewById(R.id.tvGridValue)).setText(getItem(position) + strUnit);
        return convertView;
    }
}
