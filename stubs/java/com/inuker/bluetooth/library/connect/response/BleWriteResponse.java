// Stand-in for BluetoothKit's BleWriteResponse (the library is not in any registry).
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {

    void onResponse(int code);
}
