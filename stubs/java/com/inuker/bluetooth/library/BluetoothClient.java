// Stand-in for BluetoothKit's BluetoothClient (the library is not in any registry): every call goes
// to the StandInBms at that address, and every callback is posted to the main thread.
package com.inuker.bluetooth.library;

import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.standin.StandInBms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothClient {

    private static final int STATUS_CONNECTED = 16;
    private static final int STATUS_DISCONNECTED = 32;

    // 所有客户端，蓝牙开关要通知到每一个
    private static final List<BluetoothClient> CLIENTS = new ArrayList<BluetoothClient>();

    private final List<BluetoothStateListener> stateListeners = new ArrayList<BluetoothStateListener>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<String, List<BleConnectStatusListener>>();
    private final Map<String, List<Subscription>> subscriptions = new HashMap<String, List<Subscription>>();

    private static class Subscription {
        UUID service;
        UUID character;
        BleNotifyResponse response;
    }

    public BluetoothClient() {
        synchronized (CLIENTS) {
            CLIENTS.add(this);
        }
    }

    // 所有回调都在主线程；设备也只在主线程被调用
    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // 注册在主线程调用（Activity 里）
    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.add(listener);
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) {
            list = new ArrayList<BleConnectStatusListener>();
            statusListeners.put(mac, list);
        }
        if (!list.contains(listener)) {//同一监听只登记一次
            list.add(listener);
        }
    }

    /**
     * options is ignored in this stub: there are no retries or timeouts, and a missing or refusing
     * device fails at once, whereas BluetoothKit applies the retry and timeout values from
     * BleConnectOptions.
     */
    public void connect(final String mac, BleConnectOptions options, final BleConnectResponse response) {
        post(new Runnable() {
            @Override
            public void run() {
                StandInBms device = StandInBms.find(mac);
                if (device == null || !device.connect(BluetoothClient.this)) {
                    response.onResponse(Code.REQUEST_FAILED, null);
                    return;
                }
                subscriptions.remove(mac);//新连接，没有订阅
                response.onResponse(Code.REQUEST_SUCCESS, device.profile);
                statusChanged(mac, STATUS_CONNECTED);
            }
        });
    }

    public void disconnect(final String mac) {
        post(new Runnable() {
            @Override
            public void run() {
                StandInBms device = StandInBms.find(mac);
                if (device != null && device.isConnected()) {
                    device.disconnect();
                    linkLost(mac);
                }
            }
        });
    }

    /**
     * This stub reports success with the requested size without contacting any device, even when
     * none is connected, unlike BluetoothKit, which asks the connected device for that MTU.
     */
    public void requestMtu(String mac, final int mtu, final BleMtuResponse response) {
        post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(Code.REQUEST_SUCCESS, mtu);
            }
        });
    }

    public void notify(final String mac, final UUID service, final UUID character, final BleNotifyResponse response) {
        post(new Runnable() {
            @Override
            public void run() {
                if (ready(mac, service, character) == null) {
                    response.onResponse(Code.REQUEST_FAILED);
                    return;
                }
                Subscription s = new Subscription();
                s.service = service;
                s.character = character;
                s.response = response;
                List<Subscription> list = subscriptions.get(mac);
                if (list == null) {
                    list = new ArrayList<Subscription>();
                    subscriptions.put(mac, list);
                }
                list.add(s);
                response.onResponse(Code.REQUEST_SUCCESS);
            }
        });
    }

    public void write(final String mac, final UUID service, final UUID character, final byte[] value, final BleWriteResponse response) {
        post(new Runnable() {
            @Override
            public void run() {
                StandInBms device = ready(mac, service, character);
                if (device == null) {
                    response.onResponse(Code.REQUEST_FAILED);
                    return;
                }
                device.write(service, character, value);
                response.onResponse(Code.REQUEST_SUCCESS);
            }
        });
    }

    // 替身里与 write 相同
    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, response);
    }

    public void read(final String mac, final UUID service, final UUID character, final BleReadResponse response) {
        post(new Runnable() {
            @Override
            public void run() {
                StandInBms device = ready(mac, service, character);
                if (device == null) {
                    response.onResponse(Code.REQUEST_FAILED, null);
                    return;
                }
                response.onResponse(Code.REQUEST_SUCCESS, device.read(service, character));
            }
        });
    }

    // 已连接且有该特征的设备，否则 null
    private StandInBms ready(String mac, UUID service, UUID character) {
        StandInBms device = StandInBms.find(mac);
        if (device == null || !device.isConnected() || !device.hasCharacter(service, character)) {
            return null;
        }
        return device;
    }

    private void statusChanged(String mac, int status) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) {
            for (BleConnectStatusListener l : new ArrayList<BleConnectStatusListener>(list)) {
                l.onConnectStatusChanged(mac, status);
            }
        }
    }

    // 断开：订阅结束，监听者听到 32
    private void linkLost(String mac) {
        subscriptions.remove(mac);
        statusChanged(mac, STATUS_DISCONNECTED);
    }

    /** Device side: a notification of the stand-in device at mac. */
    public void onDeviceNotify(final String mac, final UUID service, final UUID character, final byte[] value) {
        post(new Runnable() {
            @Override
            public void run() {
                List<Subscription> list = subscriptions.get(mac);
                if (list == null) {
                    return;
                }
                for (Subscription s : new ArrayList<Subscription>(list)) {
                    if (s.service.equals(service) && s.character.equals(character)) {
                        s.response.onNotify(service, character, value);
                    }
                }
            }
        });
    }

    /** Device side: the stand-in device at mac dropped the link. */
    public void onDeviceDisconnected(final String mac) {
        post(new Runnable() {
            @Override
            public void run() {
                linkLost(mac);
            }
        });
    }

    /** Device side: Bluetooth was switched; every client's state listeners hear it. */
    public static void bluetoothStateChanged(final boolean on) {
        post(new Runnable() {
            @Override
            public void run() {
                List<BluetoothStateListener> all = new ArrayList<BluetoothStateListener>();
                synchronized (CLIENTS) {
                    for (BluetoothClient c : CLIENTS) {
                        all.addAll(c.stateListeners);
                    }
                }
                for (BluetoothStateListener l : all) {
                    l.onBluetoothStateChanged(on);
                }
            }
        });
    }

    /** Test side (StandInBms.forgetAll): every client forgets its listeners and subscriptions. */
    public static void forgetAll() {
        synchronized (CLIENTS) {
            for (BluetoothClient c : CLIENTS) {
                c.stateListeners.clear();
                c.statusListeners.clear();
                c.subscriptions.clear();
            }
        }
    }
}
