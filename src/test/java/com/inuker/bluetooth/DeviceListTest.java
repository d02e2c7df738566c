/*
 * Tests the device list screen, MainBLEListActivity: when it scans, how advertisements become
 * rows, how a tap connects and hands over to the control screen, the developer-mode entry on the
 * version label, and how SyncData cuts reply frames out of notifications. Bluetooth state is
 * changed through the shadow adapter or StandInBms.setBluetoothEnabled. Advertisements reach the
 * list only through the LE scan callbacks the screen has registered, so an empty callback list
 * means no scan is running.
 */
package com.inuker.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.inuker.bluetooth.NEWBLE.BlueWindowHint;
import com.inuker.bluetooth.NEWBLE.MainBLEListActivity;
import com.inuker.bluetooth.NEWBLE.MainControlActivity;
import com.inuker.bluetooth.NEWBLE.ServicePolicyInfoActivity;
import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.data.MessageWrap;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.standin.StandInBms;
import com.inuker.bluetooth.view.CheckDeveloperDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class DeviceListTest extends BmsTestCase {

    private ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    @Test
    public void scansAtOnceWithBluetoothOn() {
        startList();
        // One LE scan callback means a scan was started while the screen came up.
        assertEquals(1, adapter().getLeScanCallbacks().size());
    }

    @Test
    public void bluetoothOffAsksAndConfirmTurnsItOnAndScans() {
        // Switched off before launch, so the screen asks instead of scanning.
        adapter().setEnabled(false);
        startList();
        assertTrue(dialog() instanceof BlueWindowHint);
        assertEquals(string(R.string.lanya_weikai), text(dialog().getWindow().getDecorView(), R.id.tvHintContent));
        assertTrue(adapter().getLeScanCallbacks().isEmpty());
        // Confirm turns the adapter on and registers the scan callback straight away.
        dialog().findViewById(R.id.btnHintConfirm).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(1, adapter().getLeScanCallbacks().size());
    }

    @Test
    public void noAdapterGivesToast() {
        // This is a static on ShadowBluetoothAdapter, so it is put back in finally; otherwise
        // later tests would run without an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            ActivityController<MainBLEListActivity> controller =
                    Robolectric.buildActivity(MainBLEListActivity.class).setup();
            assertEquals(string(R.string.buzhichi_lanya), toast());
            // a keyword, the scan button and leaving the screen scan nothing and go on
            ((EditText) controller.get().findViewById(R.id.edScanSign)).setText("02");
            controller.get().findViewById(R.id.imgScan).performClick();
            controller.pause().stop().destroy();
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    @Test
    public void listsEachDLDeviceOnceWithNameAndAddress() {
        startList();
        advertise(bms);
        // The repeat of the same device adds no row, and XY-99 is left out, so one row remains.
        advertise(bms);
        advertise(new StandInBms("C8:47:8C:00:00:09", "XY-99"));
        assertEquals(1, listView().getAdapter().getCount());
        android.view.View row = listView().getAdapter().getView(0, null, listView());
        assertEquals("DL-BMS-01", text(row, R.id.tvDeviceName));
        assertEquals(MAC, text(row, R.id.tvDeviceAddress));
    }

    @Test
    public void scanButtonRestartsTheScanBehindTheLoadingDialog() {
        startList();
        advertise(bms);
        // The click clears the rows and shows loadingDialog; a new advertisement then fills the
        // list again.
        list.findViewById(R.id.imgScan).performClick();
        assertTrue(list.loadingDialog.isShowing());
        assertEquals("开始搜索...", text(list.loadingDialog.getWindow().getDecorView(), R.id.tvLoadingMsg));
        assertEquals(0, listView().getAdapter().getCount());
        advertise(bms);
        assertEquals(1, listView().getAdapter().getCount());
    }

    @Test
    public void keywordKeepsOnlyNamesThatHoldIt() {
        startList();
        advertise(bms);
        ((EditText) list.findViewById(R.id.edScanSign)).setText("02");
        // Setting the keyword filters the shown rows at once: DL-BMS-01 lacks "02", so no row is
        // left.
        assertEquals(0, listView().getAdapter().getCount());
        advertise(bms);
        advertise(new StandInBms("C8:47:8C:00:00:02", "DL-BMS-02"));
        // Only DL-BMS-02 holds the keyword, so the repeat of DL-BMS-01 is not shown.
        assertEquals(1, listView().getAdapter().getCount());
        assertEquals("C8:47:8C:00:00:02", ((com.inuker.bluetooth.library.search.SearchResult)
                listView().getAdapter().getItem(0)).getAddress());
    }

    @Test
    public void tapOnARowConnectsOpensControlAndAsksTheVersionAfterTheKey() {
        startList();
        advertise(bms);
        clickRow(0);
        assertTrue(bms.isConnected());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainControlActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(list.isB40);
        // the key was accepted (01 00), so the version was asked and its reply announced
        boolean announced = false;
        // The shadow application records every broadcast; any one with BROADCAST_QUERY_VERSIONS
        // passes.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            announced |= BaseVolume.BROADCAST_QUERY_VERSIONS.equals(i.getAction());
        }
        assertTrue(announced);
    }

    @Test
    public void aDeviceWithoutTheDataServiceOrItsChannelsIsDropped() {
        String[] toasts = {"未找到透传Server!", "通道不完善！isReadUUID = false", "通道不完善！isWriteUUID = false"};
        // Round 0 drops the whole first service, while rounds 1 and 2 drop its first and then its
        // second characteristic. These give the read toast and then the write toast, in the order
        // of toasts.
        for (int missing = 0; missing < 3; missing++) {
            // A new StandInBms each round means each removal starts from the full profile, and
            // startList builds a new list screen too.
            StandInBms.forgetAll();
            bms = new StandInBms(MAC, "DL-BMS-01");
            BleGattService data = bms.profile.getServices().get(0);
            if (missing == 0) {
                bms.profile.getServices().remove(0);
            } else {
                data.getCharacters().remove(missing - 1);
            }
            startList();
            advertise(bms);
            clickRow(0);
            assertEquals(toasts[missing], toast());
            assertFalse(bms.isConnected());
        }
    }

    @Test
    public void aRefusedConnectionIsReported() {
        // With refuseConnect set, the connect attempt fails; only the start of the toast is
        // checked against lianjie_shibai.
        bms.refuseConnect = true;
        startList();
        advertise(bms);
        clickRow(0);
        assertTrue(toast().startsWith(string(R.string.lianjie_shibai)));
        assertFalse(bms.isConnected());
    }

    /**
     * Each tap goes to tvVersion's click listener; five in a row open the developer dialog.
     */
    private void tapVersion(int times) {
        for (int i = 0; i < times; i++) {
            list.findViewById(R.id.tvVersion).performClick();
        }
    }

    @Test
    public void fiveTapsOnTheVersionAndTheDeveloperPasswordEnterDeveloperMode() {
        startList();
        assertEquals("V 1.0.0", text(list.getWindow().getDecorView(), R.id.tvVersion));
        tapVersion(5);
        assertTrue(dialog() instanceof CheckDeveloperDialog);
        enterPassword("201501");
        // The right password closes the dialog and stores IS_DEVELOPER_CHECKED as true in the
        // XlinkOfficiaDemo preferences.
        assertFalse(dialog().isShowing());
        assertEquals(string(R.string.jinru_kaifazhe_moshi), toast());
        assertTrue(app.getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE)
                .getBoolean("IS_DEVELOPER_CHECKED", false));
    }

    @Test
    public void aWrongOrEmptyDeveloperPasswordIsRefused() {
        startList();
        tapVersion(5);
        // Each wrong try, including an empty one, shows a toast and leaves the dialog open for
        // another try.
        for (String wrong : new String[]{"123456", ""}) {
            enterPassword(wrong);
            assertEquals(string(R.string.mima_cuowu), toast());
            assertTrue(dialog().isShowing());
        }
        assertFalse(app.getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE)
                .getBoolean("IS_DEVELOPER_CHECKED", false));
    }

    @Test
    public void aTapMoreThanThreeSecondsAfterTheFirstStartsTheCountAgain() throws InterruptedException {
        startList();
        tapVersion(3);
        // Trace: three taps count 3. After 3.1 s the next tap counts as 1 again, so four taps
        // reach only 4 and no dialog shows; the fifth tap opens it.
        Thread.sleep(3100);
        tapVersion(4);
        assertNull(dialog());
        tapVersion(1);
        assertTrue(dialog() instanceof CheckDeveloperDialog);
    }

    @Test
    public void privacyPolicyOpensWithAWayBack() {
        startList();
        list.findViewById(R.id.tvYinSi).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ServicePolicyInfoActivity.class.getName(), next.getComponent().getClassName());
        ServicePolicyInfoActivity policy = Robolectric.buildActivity(ServicePolicyInfoActivity.class, next).setup().get();
        assertEquals(string(R.string.yinsi_zhengce_neirong), text(policy.getWindow().getDecorView(), R.id.tvPolicy));
        policy.findViewById(R.id.tvBack).performClick();
        // tvBack finishes the policy screen.
        assertTrue(policy.isFinishing());
    }

    @Test
    public void bluetoothSwitchedOffStopsTheScanAndOnStartsItAgain() {
        startList();
        // Turning Bluetooth off removes the scan callback, and turning it back on adds it again.
        StandInBms.setBluetoothEnabled(false);
        idle();
        assertTrue(adapter().getLeScanCallbacks().isEmpty());
        StandInBms.setBluetoothEnabled(true);
        idle();
        assertEquals(1, adapter().getLeScanCallbacks().size());
    }

    /**
     * Counted by onMessage; JUnit makes a new test instance per test, so it starts at 0.
     */
    private int bluetoothStateMessages;

    /**
     * EventBus calls this for each posted MessageWrap while the test is registered; only the
     * Bluetooth-state code is counted.
     */
    @Subscribe
    public void onMessage(MessageWrap message) {
        if ("BROADCAST_RECVPIPE_TYPE_BLE_STATE".equals(message.getMsgCode())) {
            bluetoothStateMessages++;
        }
    }

    @Test
    public void aRecreatedListLeavesNoBluetoothListenerBehind() {
        // recreate destroys the first screen and builds a second. Registering after that counts
        // only the messages the toggle causes.
        Robolectric.buildActivity(MainBLEListActivity.class).setup().recreate();
        EventBus.getDefault().register(this);
        try {
            StandInBms.setBluetoothEnabled(false);
            idle();
            // Exactly one message means only the second screen reacts; a listener left by the
            // first screen would make it 2.
            assertEquals(1, bluetoothStateMessages);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void aSecondBackPressWithinOneSecondLeaves() throws InterruptedException {
        startList();
        Thread.sleep(1100);
        // The first press only shows zaici_tuichu; a second press straight after finishes the
        // list.
        list.onBackPressed();
        assertEquals(string(R.string.zaici_tuichu), toast());
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    private static String reply(String body) {
        // Appends the CRC from BaseVolume.getCRC, so the frame passes the check that SyncData
        // makes.
        return body + BaseVolume.getCRC(body);
    }

    @Test
    public void syncDataCutsFramesOutOfTheNotifications() {
        startList();
        String pwd = reply("D20306313233343536");
        String state = reply("D203080005000175490003");
        // a frame split over two notifications is parsed once it is whole
        list.SyncData(pwd.substring(0, 10));
        assertEquals("******", DataAnalysisHelper.Companion.getDeviceState().getStrControlPwd());
        list.SyncData(pwd.substring(10));
        assertEquals("123456", DataAnalysisHelper.Companion.getDeviceState().getStrControlPwd());
        // an unknown header and a frame with a bad CRC are skipped; two frames in one are both read
        String badCrc = "D20306393939393939" + "0000";
        // The FFFF header and the frame ending in 0000 are passed over. The two good frames that
        // follow set the password and the balance state, with position 3.
        list.SyncData("FFFF" + badCrc + reply("D20306363534333231") + state);
        assertEquals("654321", DataAnalysisHelper.Companion.getDeviceState().getStrControlPwd());
        assertTrue(DataAnalysisHelper.Companion.getDeviceState().isJunHengOpen());
        assertEquals(3, DataAnalysisHelper.Companion.getDeviceState().getIJunHengWeiZhi());
    }
}
