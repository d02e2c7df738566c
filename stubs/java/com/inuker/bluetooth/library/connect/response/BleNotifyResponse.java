// Stand-in for BluetoothKit's BleNotifyResponse (the library is not in any registry).
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {

    void onNotify(UUID service, UUID character, byte[] value);

    // the answer to the subscription itself
    void onResponse(int code);
}
