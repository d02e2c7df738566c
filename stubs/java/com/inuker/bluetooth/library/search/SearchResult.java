// Stand-in for BluetoothKit's SearchResult (the library is not in any registry).
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

public class SearchResult {

    public BluetoothDevice device;
    public String versions = "";//广播包的hex，由App填入

    public SearchResult(BluetoothDevice device) {
        this.device = device;
    }

    // 无名设备给 ""
    public String getName() {
        String name = device.getName();
        return name == null ? "" : name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchResult && getAddress().equals(((SearchResult) o).getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }
}
