// Stand-in for BluetoothKit's BleMtuResponse (the library is not in any registry).
package com.inuker.bluetooth.library.connect.response;

public interface BleMtuResponse {

    void onResponse(int code, Integer data);
}
