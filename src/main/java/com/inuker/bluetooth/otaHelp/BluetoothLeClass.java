/*
 * Stores the Context and BluetoothAdapter it is built with in final fields, so each instance stays
 * tied to that context and adapter.
 */
package com.inuker.bluetooth.otaHelp;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Made by MainBLEListActivity.checkBlue on every resume; it only keeps its arguments (the BLE
 * traffic goes through ClientManager.getClient()).
 */
public class BluetoothLeClass {

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;

    public BluetoothLeClass(Context context, BluetoothAdapter adapter) {
        mContext = context;
        mBluetoothAdapter = adapter;
    }
}
