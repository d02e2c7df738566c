/*
 * Shows a filtered list of nearby Bluetooth LE devices, connects to the one the user picks, and
 * then acts as the shared link that other screens use to talk to it. Scanning runs through the
 * platform LE scan callback, which fills mDevices and the list adapter. Picking a row stops the
 * scan, connects through ClientManager, requests a larger MTU, and walks the GATT profile to
 * record the data, version and OTA UUIDs and switch on their notifications. Once data
 * notifications are on, the control screen opens and a key write, read-back and version query run
 * in sequence. Incoming data is joined in strOldBuffer and cut into CRC-checked frames by
 * SyncData. Writes go out through startSendData or startSetData, with a retry count shared with
 * mWriteRsp, and status changes leave by EventBus and broadcasts.
 */
package com.inuker.bluetooth.NEWBLE;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.inuker.bluetooth.ClientManager;
import com.inuker.bluetooth.R;
import com.inuker.bluetooth.SharedPreferencesUtil;
import com.inuker.bluetooth.adapter.DeviceListAdapter;
import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.CreateCtrDataHelper;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.data.MessageWrap;
import com.inuker.bluetooth.library.Code;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.inuker.bluetooth.library.utils.ByteUtils;
import com.inuker.bluetooth.otaHelp.BluetoothLeClass;
import com.inuker.bluetooth.view.CheckDeveloperDialog;
import com.inuker.bluetooth.view.CheckPwdDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class MainBLEListActivity extends BaseActivity {

    /**
     * Fetched again by checkBlue on each resume. It is null on hardware without Bluetooth, and in
     * that case the scan calls guarded below are skipped.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothStateListener bluetoothStateListener;
    /**
     * Rebuilt around the current adapter on every checkBlue call. It is public so other screens
     * can reach it through getInstance.
     */
    public BluetoothLeClass mBLE;

    private TextView mTvTitle;
    private TextView tvVersion;
    private EditText edScanSign;
    private ListView mListView;
    private DeviceListAdapter mAdapter;
    /**
     * Backs the list adapter. It is emptied at the start of each search, and the scan callbacks
     * append to it and push the whole list to mAdapter after each add.
     */
    private List<SearchResult> mDevices = new ArrayList<SearchResult>();
    /**
     * Stays null until a row is picked in onItemSelectClick. Every connect, write, read and
     * disconnect below uses its address, so those paths need a selection first.
     */
    public SearchResult nowSelectDevice=null;
    private BluetoothLeScanner mBLEScanner;
    private CheckPwdDialog pwdDialog = null;
    private String strBLESign = "DL";//蓝牙名称必须包含的标识
    private String strBLESignBft = "";//蓝牙名称过滤关键字
    /**
     * True between onResume and onPause. A Bluetooth-on event restarts the scan only while it is
     * true.
     */
    private boolean isShowListActivity = true;

    /**
     * Works with iClickVersionCount to track the burst of taps on the version label. Because it
     * starts at zero, the first tap always opens a new window.
     */
    private long firstClickVersionTime = 0l;
    private int iClickVersionCount = 0;

    /**
     * Set in onCreate to the newest instance. getInstance therefore returns null before any
     * instance is created and the latest one afterwards.
     */
    private static MainBLEListActivity mainBLEListActivity;

    public static MainBLEListActivity getInstance() {
        return mainBLEListActivity;
    }

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_ble);
        sharedPreferences = getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE);
        // Published before the dialogs and views are built, so getInstance already works for
        // callbacks fired during setup.
        mainBLEListActivity = this;
        // Scanning and connecting need these at run time (location before Android 12).
        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        CreateCtrDataHelper.Companion.getReadDataByLocNumber(12, 1);

        pwdDialog = new CheckPwdDialog(mContext, R.style.dialog_style);
        pwdDialog.setOnClickListener(onPwdListener);
        initView();

        //监听蓝牙开关，onDestroy 里注销
        ClientManager.getClient().registerBluetoothStateListener(bluetoothStateListener = new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                // When Bluetooth goes off, the running LE scan is stopped. When it comes back on,
                // a fresh scan starts only if this screen is in front.
                if (!openOrClosed) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    if (isShowListActivity) {
                        searchDevice();
                    }
                }
                BluetoothLog.e(String.format("onBluetoothStateChanged %b", openOrClosed));
                // The state is also posted on EventBus under a fixed key, so subscribers elsewhere
                // learn of adapter on/off changes.
                MessageWrap messageWrap = new MessageWrap("BROADCAST_RECVPIPE_TYPE_BLE_STATE", openOrClosed);
                EventBus.getDefault().post(messageWrap);
            }
        });

        // The receiver is registered once the views exist, and onDestroy removes it again.
        bindReceiver();

        // The keyboard is hidden 600 ms after creation. The Timer fires on its own thread, so the
        // work is posted to mHandler rather than touching the view from the Timer thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mTvTitle.getWindowToken(), 0); //强制隐藏键盘
                    }
                });
            }
        }, 600);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before checkBlue so that a scan started by a Bluetooth-on event during this visit is
        // allowed.
        isShowListActivity = true;
        checkBlue();
    }

    /**
     * Runs on each resume and refreshes the adapter and mBLE. It then scans at once, asks the user
     * to switch Bluetooth on, or reports that Bluetooth is unsupported.
     */
    public void checkBlue(){
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBLE=new BluetoothLeClass(MainBLEListActivity.this,bluetoothAdapter);
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                Log.e("MainBLEActivity", "checkBlue: 蓝牙已打开！");
                searchDevice();
            } else {
                BlueWindowHint systemWindow = new BlueWindowHint(mContext, R.style.dialog_style,
                        getString(R.string.xitong_tishi), new BlueWindowHint.PeriodListener() {
                    @Override
                    public void confirmListener() {
                        // If the enable request is accepted, the scan starts right away even
                        // though the adapter may still be turning on. A refused request only shows
                        // a toast.
                        if (turnOnBluetooth()) {
                            searchDevice();
                        } else {
                            showToast(getString(R.string.lanya_shibai));
                        }
                    }

                    @Override
                    public void cancelListener() {

                    }
                }, getString(R.string.lanya_weikai), true);
                systemWindow.show();
            }
        } else {
            showToast(getString(R.string.buzhichi_lanya));
        }

    }

    /**
     * 开启蓝牙
     *
     * @return 是否开启成功
     */
    private boolean turnOnBluetooth() {
        // Returns false when there is no adapter. Otherwise it returns the result of
        // BluetoothAdapter.enable, which says whether the request was started, not that the radio
        // is already on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            return adapter.enable();
        }
        return false;
    }


    private void initView() {
        mTvTitle = (TextView) findViewById(R.id.title);
        tvVersion = (TextView) findViewById(R.id.tvVersion);
        edScanSign = (EditText) findViewById(R.id.edScanSign);
        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new DeviceListAdapter(this);
        mListView.setAdapter(mAdapter);
        // The scan button shows the loading dialog and restarts the search, which also empties the
        // current list.
        findViewById(R.id.imgScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.showAndMsg("开始搜索...");
                searchDevice();
            }
        });
        tvVersion.setText("V " + getVersion(this));
        tvVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts taps; five taps within 3000 ms of the first open the developer check.
                // Example: taps at 0, 500, 1000, 1500 and 2000 ms reach count 5 at 2000 ms and
                // open it. A fifth tap at 3200 ms would instead restart the count at 1 with a new
                // window.
                iClickVersionCount++;
                long currentTimeMillis = System.currentTimeMillis();
                if (iClickVersionCount == 5 && (currentTimeMillis - firstClickVersionTime) <= 3000) {
                    Log.e("MainBLEListActivity", "进入开发者模式");
                    iClickVersionCount = 0;//重置
                    firstClickVersionTime = currentTimeMillis;//重置
                    checkDeveloper();//弹窗密码验证界面
                } else {
                    // A tap outside the window restarts counting with itself as tap one. The very
                    // first tap always lands here because firstClickVersionTime starts at 0.
                    if ((currentTimeMillis - firstClickVersionTime) > 3000) {
                        //时间过长，重头开始计数
                        iClickVersionCount = 1;
                        firstClickVersionTime = currentTimeMillis;
                    }
                    Log.e("MainBLEListActivity", "点击Version:距离进入开发者模式，还差" + (5 - iClickVersionCount) + "次");
                }
            }
        });
        mTvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.tvYinSi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, ServicePolicyInfoActivity.class));
            }
        });
        edScanSign.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The keyword is stored for the scan callbacks. A non-empty keyword restarts the
                // search so the list is rebuilt under the new filter. Clearing the field keeps the
                // current list and only lifts the filter for later results.
                strBLESignBft = s.toString();
                if (!strBLESignBft.equals("")) {
                    searchDevice();
                }
            }
        });
    }

    /**
     * Listener for pwdDialog. Neither callback does anything, so confirming or cancelling that
     * dialog has no effect here.
     */
    private CheckPwdDialog.onClickListener onPwdListener = new CheckPwdDialog.onClickListener() {
        @Override
        public void onCancel() {
            //取消按钮
        }

        @Override
        public void onClick(String password) {
            //密码验证回调
        }
    };


    //是否进入开发者模式
    private void checkDeveloper() {
        // The dialog shows only until the flag is stored. Once onClick saves it as true in
        // preferences, later tap bursts show nothing.
        boolean isInit = SharedPreferencesUtil.queryBooleanValue(sharedPreferences, "IS_DEVELOPER_CHECKED");
        if (!isInit) {
            final CheckDeveloperDialog developerCheck = new CheckDeveloperDialog(mContext, R.style.dialog_style);
            developerCheck.setOldPwd("201501");//开发者模式密码
            developerCheck.setOnClickListener(new CheckDeveloperDialog.onClickListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onClick(String password) {
                    //进入开发者模式
                    SharedPreferencesUtil.keepShared(sharedPreferences, "IS_DEVELOPER_CHECKED", true);
                    // The flag is saved just above this toast. The password argument itself is not
                    // examined in this callback.
                    showToast(mContext.getString(R.string.jinru_kaifazhe_moshi));
                }
            });
            developerCheck.show();
        }
    }


    /**
     * Falls back to "0.0" if the package lookup throws, so the label always gets some text.
     */
    private String getVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "0.0";
        }
    }

    /**
     * Registers three actions. onDestroy unregisters the receiver, so this call and that one must
     * stay paired.
     */
    private void bindReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_RECVPIPE_TYPE_PWD");//修改密码 回调
        intentFilter.addAction("BROADCAST_SEND_TIMEOUT");//发送超时
        intentFilter.addAction("BROADCAST_SEND_RESULT");
        mContext.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Each search empties the list and the adapter before starting the platform LE scan, and
     * results then arrive through leScanCallback. With no adapter, the list is only cleared.
     */
    private void searchDevice() {
        mDevices.clear();
        mAdapter.setDataList(mDevices);
        if (bluetoothAdapter != null) {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    /**
     * Scan results pass two name filters. The name must contain strBLESign, and if a keyword is
     * set it must also contain strBLESignBft. Example: with keyword "12", a device named "DL-1234"
     * is added, while "DL-5678" and "AB-1234" are dropped.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            String str = "MainActivity.leScanCallback:" + device.getAddress() + ",name:" + device.getName();
            BluetoothLog.e(str);
            SearchResult searchResult = new SearchResult(device);
            // Repeated reports of a device are skipped through List.contains, which relies on
            // SearchResult's equals.
            if (!mDevices.contains(searchResult)) {
                if (searchResult.getName().indexOf(strBLESign) >= 0) {//蓝牙名包含标识的才搜索加入列表
                    if (!strBLESignBft.equals("")) {
                        //有设置关键字
                        if (searchResult.getName().indexOf(strBLESignBft) >= 0) {
                            BluetoothLog.e("匹配到关键字，可以添加：" + searchResult.getName());
                            // The raw advertisement bytes are kept as a hex string in versions
                            // before the device is listed.
                            searchResult.versions = BaseVolume.bytesToHexString(scanRecord);
                            mDevices.add(searchResult);
                            mAdapter.setDataList(mDevices);
                        }
                    } else {
                        //无设置关键字
                        searchResult.versions = BaseVolume.bytesToHexString(scanRecord);
                        mDevices.add(searchResult);
                        mAdapter.setDataList(mDevices);
                    }
                }
            }
        }
    };
    /**
     * Search callback in the library's SearchResponse form. It clears the list on start and
     * applies the same name and keyword filters as leScanCallback.
     */
    private final SearchResponse mSearchResponse = new SearchResponse() {
        @Override
        public void onSearchStarted() {
            BluetoothLog.e("MainActivity.onSearchStarted");
            mDevices.clear();
            mAdapter.setDataList(mDevices);
        }

        @Override
        public void onDeviceFounded(SearchResult device) {
            BluetoothLog.e("MainActivity.onDeviceFounded " + device.device.getAddress());

            if (!mDevices.contains(device)) {
                if (device.getName().indexOf(strBLESign) >= 0) {
                    //蓝牙名包含标识的才搜索加入列表
                    if (!strBLESignBft.equals("")) {
                        //有设置关键字
                        if (device.getName().indexOf(strBLESignBft) >= 0) {
                            BluetoothLog.e("匹配到关键字，可以添加：" + device.getName());
                            mDevices.add(device);
                            mAdapter.setDataList(mDevices);
                        }
                    } else {
                        //无设置关键字
                        mDevices.add(device);
                        mAdapter.setDataList(mDevices);
                    }
                }
            }
        }

        @Override
        public void onSearchStopped() {
            BluetoothLog.e("MainActivity.onSearchStopped");
            loadingDialog.dismiss();

            // After a stopped search the dialog is dismissed. One second later the Timer thread
            // posts searchDevice to mHandler, which clears the list and starts a new LE scan.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            searchDevice();
                        }
                    });
                }
            }, 1000);//延时1000ms执行，执行一次run方法
        }

        @Override
        public void onSearchCanceled() {
            BluetoothLog.e("MainActivity.onSearchCanceled");
            loadingDialog.dismiss();
        }
    };

    /**
     * Scanning stops before connecting. The connect status listener is registered for the chosen
     * address, so later link changes are posted on EventBus.
     */
    public void onItemSelectClick(SearchResult searchResult) {
        Log.e("BlueDeviceListActivity", "onItemSelectClick，单击事件：" + searchResult.getName() + "，" + searchResult.getAddress());
        //此处做耗时操作请放入线程或Handler
        bluetoothAdapter.stopLeScan(leScanCallback);
        nowSelectDevice = searchResult;
        loadingDialog.showAndMsg(getString(R.string.zhengzai_lianjie));
        ClientManager.getClient().registerConnectStatusListener(nowSelectDevice.getAddress(), mConnectStatusListener);
        connectDevice();
    }

    private void connectDevice() {

        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)   // 连接如果失败重试3次
                .setConnectTimeout(20000)   // 连接超时20s
                .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                .setServiceDiscoverTimeout(10000)  // 发现服务超时10s
                .build();

        // Code 0 is the success path: the 512-byte MTU request and the profile walk start back to
        // back, without waiting for the MTU reply. Any other code shows the code name, closes the
        // dialog and disconnects.
        ClientManager.getClient().connect(nowSelectDevice.getAddress(), options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile profile) {
                BluetoothLog.v(String.format("profile:\n%s", profile));
                if (code == 0) {
                    Log.e("BlueDeviceListActivity", "连接成功，获取并绑定通道！");
                    loadingDialog.updateStatusText(getString(R.string.huoqu_tongdao));
                    ClientManager.getClient().requestMtu(nowSelectDevice.getAddress(), 512, mMtuResponse);
                    getProfileInfo(profile);
                } else {
                    Log.e("BlueDeviceListActivity", "连接失败，code：" + Code.toString(code));
                    showToast(getString(R.string.lianjie_shibai) + "，code：" + Code.toString(code));
                    loadingDialog.dismiss();
                    ClientManager.getClient().disconnect(nowSelectDevice.getAddress());
                }
            }
        });
    }


    /**
     * Reset to false at the start of each profile walk and set true when the OTA service UUID is
     * present, so it reflects only the latest connection.
     */
    public boolean isB40 = false;
    /**
     * Walks every service once and records three groups of UUIDs: the data service with its notify
     * and write characteristics, the version service, and the OTA service. Notifications are
     * switched on as soon as each readable characteristic is found, so their responses may arrive
     * while the walk continues.
     */
    private void getProfileInfo(BleGattProfile profile) {
        boolean findUUID = false;
        boolean isReadUUID = false;
        boolean isWriteUUID = false;
        List<BleGattService> serviceList = profile.getServices();
        isB40 = false;
        for (BleGattService service : serviceList) {
            if (service.getUUID().toString().equalsIgnoreCase(UUID_BY_SERVER_3432)) {
                mService = service.getUUID();
                findUUID = true;
                List<BleGattCharacter> cList = service.getCharacters();
                for (BleGattCharacter character : cList) {
                    if (character.getUuid().toString().equalsIgnoreCase(UUID_BY_READ_3432)) {
                        mCharacterRead = character.getUuid();
                        ClientManager.getClient().notify(nowSelectDevice.getAddress(), mService, mCharacterRead, mNotifyRsp);
                        isReadUUID = true;
                    } else if (character.getUuid().toString().equalsIgnoreCase(UUID_BY_WRITE_3432)) {
                        mCharacterWrite = character.getUuid();
                        isWriteUUID = true;
                    }
                }
            }
            // UUID_BY_SERVER_V and UUID_BY_SERVER_OTA hold the same string. One matching service
            // therefore goes through both this block and the OTA block below, and it also sets
            // isB40.
            if (service.getUUID().toString().equalsIgnoreCase(UUID_BY_SERVER_V)) {
                mServiceV = service.getUUID();
                List<BleGattCharacter> cList = service.getCharacters();
                for (BleGattCharacter character : cList) {
                    if (character.getUuid().toString().equalsIgnoreCase(UUID_BY_READ_V)) {
                        mCharacterReadV = character.getUuid();
                        ClientManager.getClient().notify(nowSelectDevice.getAddress(), mServiceV, mCharacterReadV, mNotifySK);
                    } else if (character.getUuid().toString().equalsIgnoreCase(UUID_BY_WRITE_V)) {
                        mCharacterWriteV = character.getUuid();
                    } else if (character.getUuid().toString().equalsIgnoreCase(UUID_BY_SK_V)) {
                        mCharacterSKV = character.getUuid();
                    }
                }
            }
            if (service.getUUID().toString().equalsIgnoreCase(UUID_BY_SERVER_OTA)) {
                mServiceOTA = service.getUUID();
                List<BleGattCharacter> cList = service.getCharacters();
                isB40 = true;
                for (BleGattCharacter character : cList) {
                    if (character.getUuid().toString().equalsIgnoreCase(UUID_BY_READ_OTA)) {
                        mCharacterReadOTA = character.getUuid();
                        ClientManager.getClient().notify(nowSelectDevice.getAddress(), mServiceOTA, mCharacterReadOTA, mNotifyOTA);
                    } else if (character.getUuid().toString().equalsIgnoreCase(UUID_BY_WRITE_OTA)) {
                        mCharacterWriteOTA = character.getUuid();
                    }
                }
            }
        }
        // Only the data service is checked. The checks run in order and report the first gap: no
        // service, then no notify characteristic, then no write characteristic. Each gap closes
        // the dialog and disconnects, and missing version or OTA services are not reported.
        if (!findUUID) {
            loadingDialog.dismissAndTime();
            ClientManager.getClient().disconnect(nowSelectDevice.getAddress());
            showToast("未找到透传Server!");
        } else if (!isReadUUID) {
            loadingDialog.dismissAndTime();
            ClientManager.getClient().disconnect(nowSelectDevice.getAddress());
            showToast("通道不完善！isReadUUID = " + isReadUUID);
        } else if (!isWriteUUID) {
            loadingDialog.dismissAndTime();
            ClientManager.getClient().disconnect(nowSelectDevice.getAddress());
            showToast("通道不完善！isWriteUUID = " + isWriteUUID);
        }
    }

    private final BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            Log.e("BlueDeviceListActivity", String.format("DeviceDetailActivity onConnectStatusChanged %d in %s", status, Thread.currentThread().getName()));
            Boolean connected = false;
            // Only status 16 counts as connected; every other value is posted as disconnected.
            if (status == 16) {
                connected = true;
            } else {
                connected = false;
            }
            // The post uses the device address as the key and the connected flag as the value.
            MessageWrap messageWrap = new MessageWrap(mac, connected);
            EventBus.getDefault().post(messageWrap);
        }
    };

    /**
     * The MTU reply is only logged on success or shown as a toast on failure; no other code here
     * waits for it.
     */
    private final BleMtuResponse mMtuResponse = new BleMtuResponse() {
        @Override
        public void onResponse(int code, Integer data) {
            if (code == 0) {
                Log.e("BlueDeviceListActivity", "request mtu success,!!!!!!!!! MTU = " + data + "!!!!!!!!");
            } else {
                showToast("request mtu failed");
            }
        }
    };

    /**
     * Sends one OTA chunk to the given address without a write response. mServiceOTA and
     * mCharacterWriteOTA must already be set by getProfileInfo, and the log line reports
     * nowSelectDevice rather than sn.
     */
    public void sendOTADataForNoRsp(String sn, byte[] send) {
        ClientManager.getClient().writeNoRsp(sn, mServiceOTA, mCharacterWriteOTA, send, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                Log.e("TAG", "sendOTADataForResult，" + nowSelectDevice.getAddress() + ",发送OTA数据结果：code：" + code + " :" + Code.toString(code));
            }
        });
    }

    /**
     * Handles the data channel. A notification that matches the data service and notify
     * characteristic is turned into upper-case hex on the UI thread and appended to the frame
     * buffer by SyncData.
     */
    private final BleNotifyResponse mNotifyRsp = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, final byte[] value) {
            if (service.equals(mService) && character.equals(mCharacterRead)) {
                MainBLEListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String s = BaseVolume.bytesToHexString(value).toUpperCase();
                        Log.e("BlueDeviceListActivity", "接收数据:" + s);
                        SyncData(s);
                    }
                });

            }
        }

        @Override
        public void onResponse(int code) {
            // Successfully enabling notifications is where the connection counts as ready. The
            // frame buffer is cleared so bytes from an earlier link cannot prefix new frames, then
            // the control screen opens and the key handshake starts.
            if (code == 0) {
                Log.e("BlueDeviceListActivity", "接收广播已开启！");
                strOldBuffer = "";
                startActivity(new Intent(mContext, MainControlActivity.class));
                loadingDialog.dismissAndTime();
                sendSecretKey();

            } else {
                Log.e("BlueDeviceListActivity", "接收广播开启失败！code：" + Code.toString(code));
                showToast(getString(R.string.guangbo_shibai) + ",code：" + Code.toString(code));
                loadingDialog.dismissAndTime();
                ClientManager.getClient().disconnect(nowSelectDevice.getAddress());
            }
        }
    };

    /**
     * Handles the version channel. Each matching notification only triggers a
     * BROADCAST_QUERY_VERSIONS broadcast and does not pass on the received bytes.
     */
    private final BleNotifyResponse mNotifySK = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            if (service.equals(mServiceV) && character.equals(mCharacterReadV)) {
                MainBLEListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(new Intent(BaseVolume.BROADCAST_QUERY_VERSIONS));
                    }
                });
            }
        }

        @Override
        public void onResponse(int code) {
            if (code == 0) {
                Log.e("BlueDeviceListActivity", "查询版本接收广播已开启！");
            } else {
                Log.e("BlueDeviceListActivity", "查询版本接收广播开启失败！code：" + Code.toString(code));
            }
        }
    };
    /**
     * Handles the OTA channel. Matching notifications are logged as hex and forwarded as raw bytes
     * in a BROADCAST_OTA intent under OTA_RECEIVE_DATA.
     */
    private final BleNotifyResponse mNotifyOTA = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, final byte[] value) {
            if (service.equals(mServiceOTA) && character.equals(mCharacterReadOTA)) {
                MainBLEListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String s = BaseVolume.bytesToHexString(value).toUpperCase();
                        Log.e("BlueDeviceListActivity", "OTA接收数据:" + s);
                        MainBLEListActivity.this.sendBroadcast(new Intent("BROADCAST_OTA")
                                .putExtra("OTA_RECEIVE_DATA", value));
                    }
                });

            }
        }

        @Override
        public void onResponse(int code) {
            if (code == 0) {
                Log.e("BlueDeviceListActivity", "OTA接收广播已开启！");

            } else {
                Log.e("BlueDeviceListActivity", "OTA接收广播开启失败！code：" + Code.toString(code));
            }
        }
    };
    /**
     * Collects received hex text across notifications until SyncData can cut out whole frames. It
     * is cleared when data notifications are enabled.
     */
    String strOldBuffer = "";

    /**
     * Appends a hex chunk and removes as many complete frames as it can. Each pass compares the
     * first 4 characters with the three known headers. A read reply carries a length byte, while
     * write and key-change replies are fixed at 12 characters plus a 4-character CRC. A bad CRC or
     * an unknown header drops 2 characters (one byte) and the search resumes. A buffer under 14
     * characters waits for more data.
     */
    public void SyncData(String s) {
        strOldBuffer += s;
        while (strOldBuffer.length() >= 14) {
            boolean isReadReply = strOldBuffer.substring(0, 4).equalsIgnoreCase(BaseVolume.CMD_HEAD_READ);
            boolean isWriteReply = strOldBuffer.substring(0, 4).equalsIgnoreCase(BaseVolume.CMD_HEAD_WRITE);
            boolean isPwdReply = strOldBuffer.substring(0, 4).equalsIgnoreCase(BaseVolume.CMD_HEAD_WRITE_ALL);
            if (isReadReply) {
                // The third byte gives the body length in bytes. For example, "D20302..." gives
                // iLen = 2, so iCheckedLen = 6 + 4 = 10 characters before the CRC, and the whole
                // frame needs 14 characters.
                int iLen = Integer.parseInt(strOldBuffer.substring(4, 6), 16);
                int iCheckedLen = 2 + 2 + 2 + iLen * 2;//加上包头的长度
                // The frame is complete only when the 4 CRC characters after iCheckedLen have also
                // arrived.
                if (strOldBuffer.length() >= (iCheckedLen + 4)) {
                    // The CRC covers header, length and body. On a match, the frame and its CRC go
                    // to DataAnalysisHelper and are cut from the buffer.
                    String strChecked = strOldBuffer.substring(0, iCheckedLen);
                    String strCRCJY = strOldBuffer.substring(iCheckedLen, iCheckedLen + 4);
                    String strCalcCRC = BaseVolume.getCRC(strChecked);//于蓝牙返回的CRC校验码作比较
                    if (strCalcCRC.equalsIgnoreCase(strCRCJY)) {
                        //有效数据
                        String strV = strOldBuffer.substring(0, iCheckedLen + 4);
                        Log.e("BlueDeviceListActivity", "有效数据:" + strV);
                        DataAnalysisHelper.getInstance(mContext).analysisReplyData(strV);
                        strOldBuffer = strOldBuffer.substring(iCheckedLen + 4);
                    } else {
                        //丢弃包头2个字节，重新校验
                        strOldBuffer = strOldBuffer.substring(2);
                    }
                } else {
                    //字符长度不够，等待校验.退出循环
                    break;
                }
            } else if (isWriteReply) {
                // Write replies are always 16 characters: 12 checked characters followed by a
                // 4-character CRC. Example: with 14 characters buffered, the loop is entered, but
                // this branch breaks and waits for the last 2.
                if (strOldBuffer.length() >= 16) {
                    String strChecked = strOldBuffer.substring(0, 12);
                    String strCRCJY = strOldBuffer.substring(12, 16);
                    String strCalcCRC = BaseVolume.getCRC(strChecked);//于蓝牙返回的CRC校验码作比较
                    if (strCalcCRC.equalsIgnoreCase(strCRCJY)) {
                        //有效数据
                        String strV = strOldBuffer.substring(0, 16);
                        Log.e("BlueDeviceListActivity", "有效数据S:" + strV);
                        DataAnalysisHelper.getInstance(mContext).analysisReplyData(strV);
                        strOldBuffer = strOldBuffer.substring(16);
                    } else {
                        //丢弃包头2个字节，重新校验
                        strOldBuffer = strOldBuffer.substring(2);
                    }
                } else {
                    //字符长度不够，等待校验.退出循环
                    break;
                }
            } else if (isPwdReply) {
                // Key-change replies use the same fixed 16-character layout and CRC check as write
                // replies.
                if (strOldBuffer.length() >= 16) {
                    String strChecked = strOldBuffer.substring(0, 12);
                    String strCRCJY = strOldBuffer.substring(12, 16);
                    String strCalcCRC = BaseVolume.getCRC(strChecked);//于蓝牙返回的CRC校验码作比较
                    if (strCalcCRC.equalsIgnoreCase(strCRCJY)) {
                        //有效数据
                        String strV = strOldBuffer.substring(0, 16);
                        Log.e("BlueDeviceListActivity", "修改密码的回调数据:" + strV);
                        // A valid key-change reply is not analysed here. It is broadcast whole
                        // under BROADCAST_RECVPIPE_TYPE_SETI_PWD.
                        sendBroadcast(new Intent("BROADCAST_RECVPIPE_TYPE_SETI_PWD")
                                .putExtra("BROADCAST_RECVPIPE_TYPE_SETI_PWD", strV));//修改密码
                        strOldBuffer = strOldBuffer.substring(16);
                    } else {
                        //丢弃包头2个字节，重新校验
                        strOldBuffer = strOldBuffer.substring(2);
                    }
                } else {
                    //字符长度不够，等待校验.退出循环
                    break;
                }
            } else {
                //校验失败没找到包头丢弃2个字符，继续走校验
                strOldBuffer = strOldBuffer.substring(2);
            }
        }

    }

    //发送数据超时，需重新发送，发送次数iSendCount达到3次就停止发送
    private int iSendCount = 0;
    /**
     * Decides what mWriteSK does after a successful write. It is true after the key write, so the
     * result is read back, and false after the version query, so nothing more is read.
     */
    private boolean sendSK = true;//默认是发送密码

    /**
     * Holds the last data frame so that mWriteRsp and runnableSendTime can send the same bytes
     * again.
     */
    private byte[] sendByte = null;//为了做重发机制，数据存起来，待需要重发时重新发出。
    /**
     * When run, it resends sendByte while iSendCount is at most 2. Once the count exceeds 2, it
     * broadcasts a timeout, shows a toast, disconnects and closes the dialog.
     */
    private Runnable runnableSendTime = new Runnable() {
        @Override
        public void run() {
            if (iSendCount > 2) {
                Log.e("BlueDeviceListActivity", "连续发送3次都超时了，提示用户。" + nowSelectDevice.getAddress());
                //发送超时
                sendBroadcast(new Intent("BROADCAST_SEND_TIMEOUT"));

                showToast("发送超时！");
                //做一个发送超时处理。
                ClientManager.getClient().disconnect(nowSelectDevice.getAddress());
                loadingDialog.dismissAndTime();
            } else {
                iSendCount++;
                Log.e("BlueDeviceListActivity", "发送数据：" + sendByte + ",IotID：" + nowSelectDevice.getAddress());
                ClientManager.getClient().write(nowSelectDevice.getAddress(), mService, mCharacterWrite, sendByte, mWriteRsp);
            }
        }
    };
    /**
     * Created during construction, so it is bound to the activity's main looper. It posts the
     * failure toast and removes runnableSendTime.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    //发送写指令并接收指令返回的回调
    public void startSendData(final String order) {
        // Characters 4 to 8 of the hex command are read as a 16-bit location and stored in
        // DataAnalysisHelper before sending. Example: if those characters are "000C", the location
        // is 12.
        int iLocation = Integer.parseInt(order.substring(4, 8), 16);
        DataAnalysisHelper.Companion.setNowReadLocaction(iLocation);
        sendByte = BaseVolume.hexStringToBytes(order);
        Log.e("BlueDeviceListActivity", "发送数据：" + order + ",IotID：" + nowSelectDevice.getAddress());
        // The retry count starts over for each new command, and mWriteRsp resends the same
        // sendByte on failure.
        iSendCount = 0;
        ClientManager.getClient().write(nowSelectDevice.getAddress(), mService, mCharacterWrite, sendByte, mWriteRsp);
    }

    //发送写数据请求
    public void startSetData(final String order) {
        // Works like the string form of startSendData but records no location.
        sendByte = BaseVolume.hexStringToBytes(order);
        Log.e("BlueDeviceListActivity", "发送数据：" + order + ",IotID：" + nowSelectDevice.getAddress());
        iSendCount = 0;
        ClientManager.getClient().write(nowSelectDevice.getAddress(), mService, mCharacterWrite, sendByte, mWriteRsp);
    }

    /**
     * Data channel UUIDs. If this service is missing, getProfileInfo disconnects.
     */
    private final String UUID_BY_SERVER_3432 = "0000fff0-0000-1000-8000-00805f9b34fb";
    private final String UUID_BY_READ_3432 = "0000fff1-0000-1000-8000-00805f9b34fb";
    private final String UUID_BY_WRITE_3432 = "0000fff2-0000-1000-8000-00805f9b34fb";
    private UUID mService;
    private UUID mCharacterRead;
    private UUID mCharacterWrite;

    /**
     * Version channel UUIDs. The read and write characteristic strings are equal, so the read
     * branch in getProfileInfo matches that characteristic first.
     */
    private final String UUID_BY_SERVER_V = "02f00000-0000-0000-0000-00000000fe00";
    private final String UUID_BY_READ_V = "02f00000-0000-0000-0000-00000000ff04";
    private final String UUID_BY_WRITE_V = "02f00000-0000-0000-0000-00000000ff04";
    private final String UUID_BY_SK_V = "02f00000-0000-0000-0000-00000000ff05";
    private UUID mServiceV;
    private UUID mCharacterReadV;
    private UUID mCharacterWriteV;
    private UUID mCharacterSKV;

    /**
     * The OTA group shares its service string with the version group above.
     */
    private final String UUID_BY_SERVER_OTA = "02f00000-0000-0000-0000-00000000fe00";
    private final String UUID_BY_READ_OTA = "02f00000-0000-0000-0000-00000000ff02";
    private final String UUID_BY_WRITE_OTA = "02f00000-0000-0000-0000-00000000ff01";
    private UUID mServiceOTA;
    private UUID mCharacterReadOTA;
    private UUID mCharacterWriteOTA;

    /**
     * On failure the same bytes are written again while iSendCount is below 3. One command
     * therefore gets at most four attempts: the first plus three retries, triggered at counts 0, 1
     * and 2. After that, a toast is posted through handler.
     */
    private final BleWriteResponse mWriteRsp = new BleWriteResponse() {
        @Override
        public void onResponse(int code) {
            if (code == 0) {
                Log.e("BlueDeviceListActivity", "数据发送成功！");
            } else {
                Log.e("BlueDeviceListActivity", "数据发送失败！code：" + Code.toString(code));
                if (iSendCount < 3) {
                    //如果连续发送小于3次都失败，就重新发送，否则就放弃，提示用户。
                    Log.e("BlueDeviceListActivity", "重新发送！IotID：" + nowSelectDevice.getAddress());
                    iSendCount++;
                    ClientManager.getClient().write(nowSelectDevice.getAddress(), mService, mCharacterWrite, sendByte, mWriteRsp);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.fasong_shibai));
                        }
                    });
                }
            }
        }
    };
    /**
     * Shared by the key write and the version query. sendSK, set by the caller just before
     * writing, decides whether a successful write is followed by reading the key characteristic.
     */
    private final BleWriteResponse mWriteSK = new BleWriteResponse() {
        @Override
        public void onResponse(int code) {
            if (code == 0) {
                Log.e("BlueDeviceListActivity", "数据发送成功！");
                if (sendSK) {
                    ClientManager.getClient().read(nowSelectDevice.getAddress(), mServiceV, mCharacterSKV, mReadSK);
                }
            } else {
                Log.e("BlueDeviceListActivity", "数据发送失败！code：" + Code.toString(code));

            }
        }
    };
    /**
     * Completes the key check. Only a read-back whose string form is exactly 0100 leads on to the
     * version query; any other value stops the chain without a message.
     */
    private BleReadResponse mReadSK = new BleReadResponse() {
        @Override
        public void onResponse(int code, byte[] data) {
            String strValue = ByteUtils.byteToString(data).toUpperCase();
            Log.e("BlueDeviceListActivity", "校验密码结果:" + strValue);
            if(strValue.equals("0100")){
                sendQueryVersions();
            }

        }
    };


    /**
     * First step of the handshake after notifications open: writes the key bytes to the key
     * characteristic. mWriteSK then reads the result back through mReadSK.
     */
    public void sendSecretKey() {
        sendSK = true;
        byte[] sk = "HiLink".getBytes();
        ClientManager.getClient().write(nowSelectDevice.getAddress(), mServiceV, mCharacterSKV, sk, mWriteSK);
    }

    /**
     * Last step of the handshake. sendSK is cleared first so the write callback does not read
     * again, then the text command is written to the version characteristic and the reply arrives
     * through mNotifySK.
     */
    public void sendQueryVersions() {
        sendSK = false;
        byte[] sk = "AT+VER=?\r\n".getBytes();
        ClientManager.getClient().write(nowSelectDevice.getAddress(), mServiceV, mCharacterReadV, sk, mWriteSK);
    }


    /**
     * Byte overload that sends without a write response but passes mWriteRsp. A reported failure
     * is therefore retried through the normal write with response, at most three times.
     */
    public void startSendData(byte[] order) {
        handler.removeCallbacks(runnableSendTime);
        iSendCount = 0;
        sendByte = order;
        Log.e("BlueDeviceListActivity", "发送数据：" + sendByte + ",IotID：" + nowSelectDevice.getAddress());
        ClientManager.getClient().writeNoRsp(nowSelectDevice.getAddress(), mService, mCharacterWrite, sendByte, mWriteRsp);
    }

    /**
     * Only cancels a pending runnableSendTime; writes already handed to the client are not
     * recalled.
     */
    public void stopSendData() {
        Log.e("BlueDeviceListActivity", "停止发送！");
        handler.removeCallbacks(runnableSendTime);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared before the scan stops, so a Bluetooth-on event cannot restart the
        // scan while the screen is hidden.
        isShowListActivity = false;
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Start of the back-press window. It is set at construction, so a back press within one second
     * of the activity being created exits at once.
     */
    private long time = System.currentTimeMillis();

    @Override
    public void onBackPressed() {
        //监听手机返回键
        if ((System.currentTimeMillis() - time) > 1000) {
            // A first press, or one more than 1000 ms after the last, only restarts the window and
            // shows the hint. A second press inside the window exits.
            time = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.zaici_tuichu), Toast.LENGTH_SHORT).show();
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver and the state listener registered in onCreate, and stops any LE
        // scan still running.
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        ClientManager.getClient().unregisterBluetoothStateListener(bluetoothStateListener);
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Receives the three actions from bindReceiver but checks only BROADCAST_RECVPIPE_TYPE_PWD;
     * the other actions are ignored.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("BROADCAST_RECVPIPE_TYPE_PWD")) {
                //密码

            }
        }
    };


}
