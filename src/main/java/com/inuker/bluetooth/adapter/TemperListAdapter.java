/*
 * The same grid as DianChiNumberAdapter with ℃ appended to every value, so "25" shows as "25℃".
 */
package com.inuker.bluetooth.adapter;

import android.content.Context;

import java.util.List;

/**
 * Grid of temperatures in ℃, numbered from 1.
 */
public class TemperListAdapter extends DianChiNumberAdapter {

    public TemperListAdapter(Context context, List<String> dataList) {
        super(context, dataList, "℃");
    }
}
