/*
 * Base for the Robolectric tests: each test starts with fresh app statics and a StandInBms filled
 * with a fixed 16-cell pack. Helpers then walk the app as a user would: launch the list,
 * advertise, tap the row, build the control screen from the intent the app started, and switch
 * tabs. Polling timers and other threads post to the main looper in real time, so settle and
 * awaitPoll alternate looper idles with short sleeps until the expected settings read appears.
 * read and write build the same frame strings the app sends, so tests compare them with
 * bms.requests directly.
 */
package com.inuker.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.inuker.bluetooth.NEWBLE.MainBLEListActivity;
import com.inuker.bluetooth.NEWBLE.MainControlActivity;
import com.inuker.bluetooth.data.CreateCtrDataHelper;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.data.DeviceWorkInfo;
import com.inuker.bluetooth.standin.StandInBms;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Starts the app as the launcher does, against a stand-in BMS that advertises, answers and keeps
 * the frames it was sent. Statics that outlive one test's application are set anew first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BmsTestCase {

    protected static final String MAC = "C8:47:8C:00:00:01";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected StandInBms bms;
    protected MainBLEListActivity list;
    /**
     * Set only by connect; closeControl tears the activity down at the end of each test.
     */
    protected ActivityController<MainControlActivity> controlController;
    protected MainControlActivity control;

    @Before
    public void setUpStandIn() {
        // forgetAll clears what StandInBms keeps in statics, and both DataAnalysisHelper statics
        // get new instances, so nothing parsed in one test is seen in the next.
        StandInBms.forgetAll();
        DataAnalysisHelper.Companion.setDataAnalysisHelper(new DataAnalysisHelper(app));
        DataAnalysisHelper.Companion.setDeviceState(new DeviceWorkInfo(""));
        // Bluetooth starts on; tests of the off case switch it off themselves.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bms = new StandInBms(MAC, "DL-BMS-01");
        fill(bms);
    }

    @After
    public void closeControl() {
        // Null when the test never called connect.
        if (controlController != null) {
            controlController.pause().stop().destroy();
        }
    }

    /** A 16-cell pack at 87.5 %, its settings block, versions and balance registers. */
    public static void fill(StandInBms b) {
        // Cells 0 to 15 hold 3300 to 3315, so the live page shows 3.300v lowest and 3.315v
        // highest. Registers 32 to 35 hold 65 to 68, shown as temperatures from 25 (65 less 40).
        int[] r = b.registers;
        for (int i = 0; i < 16; i++) {
            r[i] = 3300 + i;
        }
        for (int i = 32; i < 36; i++) {
            r[i] = 65 + i - 32;
        }
        // Pairs of register and value. For example, 40=528 shows as 52.8V and 42=875 as 87.5%,
        // while 49=16 and 50=4 give the cell and temperature counts.
        int[][] run = {{40, 528}, {41, 30150}, {42, 875}, {43, 3315}, {44, 3300}, {49, 16}, {50, 4},
                {51, 12}, {52, 0}, {53, 1}, {54, 1}, {55, 3307}, {56, 15}, {57, 792},
                {0x3E, 5}, {0x3F, 1}, {0x40, 30025}, {0x41, 3},
                {0x80, 1000}, {0x81, 3200}, {0x82, 2}, {0x83, 3}, {0x84, 4}, {0x85, 5}, {0x86, 6},
                {0x87, 7}, {0x88, 8}, {0x89, 0}, {0x8A, 300}, {0x8C, 3650}, {0x8E, 2500}, {0x90, 584},
                {0x92, 400}, {0x94, 29000}, {0x96, 31500}, {0x98, 95}, {0x9A, 40}, {0x9C, 100},
                {0x9E, 20}, {0xA0, 300}, {0xA2, 15}, {0xA3, 3400}, {0xA4, 30}, {0xA5, 1}, {0xA6, 1},
                {0xA7, 875}, {0xA8, 120}, {0xCC, 0x2023}, {0xCD, 0x1201}, {0xCE, 16}, {0xCF, 1},
                {0xD0, 20}};
        for (int[] p : run) {
            r[p[0]] = p[1];
        }
        b.putText(0xA9, "A3202-0.2.1V-SMB");
        b.putText(0xB1, "MCU-V2.0.1-2023B");
        // The 0xB9 text is what the live page shows after its dianchi_bianma label.
        b.putText(0xB9, "DL2023120100000000000000000001AB");
    }

    protected static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while timer and OTA threads post to it. */
    protected static void settle(long ms) throws InterruptedException {
        // For 100 ms this makes five idle-and-sleep rounds plus a last idle, so a post that
        // arrives during the final sleep is still handled.
        for (long t = 0; t < ms; t += 20) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    protected void startList() {
        // A launcher intent, so the list starts as it would from the home screen; setup runs
        // create, start and resume.
        list = Robolectric.buildActivity(MainBLEListActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
    }

    /** The stand-in's advertisement, handed to every LE scan callback as the system would. */
    public static void advertise(StandInBms b) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(b.address);
        shadowOf(device).setName(b.name);
        // The list is copied first, so a callback that stops or restarts the scan while handling
        // this one does not change the list being walked. Every advertisement uses an RSSI of -60.
        for (BluetoothAdapter.LeScanCallback callback :
                new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, b.scanRecord());
        }
    }

    protected ListView listView() {
        return (ListView) list.findViewById(R.id.listview);
    }

    protected void clickRow(int position) {
        // A fresh row view from the adapter is clicked, so the tap goes through the row's own
        // listener rather than the ListView's item click.
        listView().getAdapter().getView(position, null, listView()).performClick();
        idle();
    }

    /** List, advertisement, a tap on the row, then the control screen the app asked for. */
    protected void connect() throws InterruptedException {
        startList();
        advertise(bms);
        clickRow(0);
        // Robolectric records a started activity instead of launching it, so the control screen is
        // built here from that very intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        controlController = Robolectric.buildActivity(MainControlActivity.class, next).setup();
        control = controlController.get();
        // Count 0 waits for the first settings read and its replies.
        awaitPoll(0);
    }

    /** Waits for the polling timer's next settings read after count of them, then its replies. */
    protected void awaitPoll(int count) throws InterruptedException {
        // Loops in 20 ms steps for up to 5000 ms while the settings read has been sent no more
        // than count times; for example, count 2 waits for the third. On timeout it goes on, and
        // later asserts fail instead.
        for (int t = 0; t < 5000 && Collections.frequency(bms.requests, read(0x80, 41)) <= count; t += 20) {
            settle(20);
        }
        settle(100);
    }

    protected Activity child(String name) {
        return control.getMactivityManager().getActivity(name);
    }

    /** A tab; when it opens, polling starts again. */
    protected void clickTab(int id) throws InterruptedException {
        int polls = Collections.frequency(bms.requests, read(0x80, 41));
        int shown = control.getNowShowViewNumber();
        control.findViewById(id).performClick();
        // When the tab does not change, as when a password dialog opens instead, no poll is
        // awaited.
        if (control.getNowShowViewNumber() != shown) {
            awaitPoll(polls);
        }
        idle();
    }

    protected static String read(int address, int count) {
        return CreateCtrDataHelper.Companion.getReadDataByLocNumber(address, count);
    }

    protected static String write(int address, int value) {
        return CreateCtrDataHelper.Companion.getWriteDataByLocNumber(address, value);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String string(int id) {
        return app.getString(id);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String toast() {
        // Text of the latest toast shown in this test.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types into the latest password dialog and presses OK. */
    protected static void enterPassword(String password) {
        // Works on whichever dialog is newest, so it serves both the password and the developer
        // dialogs as long as each holds edPwd and btnPwdConfirm.
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.edPwd)).setText(password);
        d.findViewById(R.id.btnPwdConfirm).performClick();
        idle();
    }
}
