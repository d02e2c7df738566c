// Stand-in for BluetoothKit's BleGattProfile (the library is not in any registry).
package com.inuker.bluetooth.library.model;

import java.util.List;

public class BleGattProfile {

    private final List<BleGattService> services;

    public BleGattProfile(List<BleGattService> services) {
        this.services = services;
    }

    public List<BleGattService> getServices() {
        return services;
    }
}
