/*
 * Keeps one BluetoothClient for the whole process: the first getClient call creates it, and every
 * later call returns that same object.
 */
package com.inuker.bluetooth;

import com.inuker.bluetooth.library.BluetoothClient;

/**
 * The one Bluetooth client of the app.
 */
public class ClientManager {

    private static BluetoothClient mClient;

    public static BluetoothClient getClient() {
        if (mClient == null) {
            mClient = new BluetoothClient();
        }
        return mClient;
    }
}
