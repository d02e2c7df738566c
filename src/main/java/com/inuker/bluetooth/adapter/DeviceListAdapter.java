/*
 * Connects the scan results to the device ListView: setDataList swaps the list and redraws,
 * getView fills one row per SearchResult, and a tap on a row calls
 * MainBLEListActivity.onItemSelectClick.
 */
package com.inuker.bluetooth.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.inuker.bluetooth.NEWBLE.MainBLEListActivity;
import com.inuker.bluetooth.R;
import com.inuker.bluetooth.library.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of found devices (name and address); a tap on a row selects its device.
 */
public class DeviceListAdapter extends BaseAdapter {

    private final MainBLEListActivity activity;
    private List<SearchResult> mDataList = new ArrayList<SearchResult>();

    public DeviceListAdapter(MainBLEListActivity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list appear only
     * after the next notifyDataSetChanged.
     */
    public void setDataList(List<SearchResult> dataList) {
        mDataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable when a new list is set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a passed-in convertView is refilled instead of a new row being
        // inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_device, parent, false);
        }
        final SearchResult result = getItem(position);
        ((TextView) convertView.findViewById(R.id.tvDeviceName)).setText(result.getName());
        ((TextView) convertView.findViewById(R.id.tvDeviceAddress)).setText(result.getAddress());
        // Set again on every bind, so a recycled row selects the result it now shows, not the one
        // it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onItemSelectClick(result);
            }
        });
        return convertView;
    }
}
