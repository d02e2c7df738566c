// Stand-in for BluetoothKit's BleReadResponse (the library is not in any registry).
package com.inuker.bluetooth.library.connect.response;

public interface BleReadResponse {

    void onResponse(int code, byte[] data);
}
