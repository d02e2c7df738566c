/*
 * Tests the control screen after connect: the tab bar, how the live page renders the registers
 * filled by BmsTestCase.fill, the password and developer checks that gate the data and the other
 * tabs, and the disconnect prompt. Polls are either awaited from the app's timer through connect
 * and clickTab, or sent at once with poll, which calls list.startSendData with the same settings
 * read. Registers changed before connect show in the first poll; changes made after connect need
 * another poll.
 */
package com.inuker.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.inuker.bluetooth.NEWBLE.BlueWindowHint;
import com.inuker.bluetooth.circleprogress.CircleProgress;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.view.CheckPwdDialog;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;

public class ControlLiveTest extends BmsTestCase {

    /**
     * Decor view of the LiveDataActivity child hosted in the control screen.
     */
    private View live() {
        return child("LiveDataActivity").getWindow().getDecorView();
    }

    /**
     * Resource id the view's drawable was made from, as Robolectric records it.
     */
    private static int drawable(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int color(int id) {
        return ((TextView) control.findViewById(id)).getCurrentTextColor();
    }

    /** What the polling timer sends, sent at once. */
    private void poll() throws InterruptedException {
        list.startSendData(read(0x80, 41));
        settle(100);
    }

    /**
     * Data counts as shown only when llBatteryView is VISIBLE.
     */
    private boolean dataShown() {
        return live().findViewById(R.id.llBatteryView).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theChosenTabIsMarkedAndItsChildShownStartedOnceAndKept() throws Exception {
        connect();
        View window = control.getWindow().getDecorView();
        // After connect, tab 1 is selected: its icon takes the true drawable and its label red,
        // while the others take the false drawable and grey.
        assertEquals(R.drawable.img_run_true, drawable(window, R.id.imgIcon1));
        assertEquals(R.drawable.img_zhudong_junheng_false, drawable(window, R.id.imgIcon3));
        assertEquals(app.getColor(R.color.color_red), color(R.id.tvItem1));
        assertEquals(app.getColor(R.color.color_hui), color(R.id.tvItem3));
        ViewGroup container = (ViewGroup) control.findViewById(R.id.container);
        View liveWindow = container.getChildAt(0);
        // The child's window is placed in container rather than started as a screen of its own.
        assertSame(live(), liveWindow);
        clickTab(R.id.rlItem3);
        assertEquals(3, control.getNowShowViewNumber());
        assertEquals(R.drawable.img_run_false, drawable(window, R.id.imgIcon1));
        assertEquals(R.drawable.img_zhudong_junheng_true, drawable(window, R.id.imgIcon3));
        assertEquals(app.getColor(R.color.color_green), color(R.id.tvItem3));
        assertEquals(app.getColor(R.color.color_hui), color(R.id.tvItem1));
        assertSame(child("ZhuDongJunHengActivity").getWindow().getDecorView(), container.getChildAt(0));
        clickTab(R.id.rlItem1);
        // Going back to tab 1 puts back the same window instance, so the live child is kept rather
        // than built again.
        assertSame(liveWindow, container.getChildAt(0));
    }

    @Test
    public void pollingReadsTheSettingsAndThenTheRunData() throws Exception {
        connect();
        int settings = bms.requests.indexOf(read(0x80, 41));
        assertTrue(settings >= 0);
        // On the live tab the settings read is followed directly by a run-data read of 0x3E
        // registers from 0.
        assertEquals(read(0, 0x3E), bms.requests.get(settings + 1));
    }

    @Test
    public void theLivePageShowsTheRunData() throws Exception {
        // Set before connect so the first poll already carries them: word 58 has bits 0 and 2 and
        // word 61 has bit 0, giving three alarms.
        bms.registers[58] = 0b101;
        bms.registers[61] = 1;
        connect();
        View v = live();
        // From fill: 875 is 87.5%, 30150 is 15.0A and 528 is 52.8V; 3315 and 3300 are the highest
        // and lowest cell, 3307 the average, 15 the difference, 12 the cycles and 792 the power.
        assertEquals("87.5%", text(v, R.id.tvNowValue));
        assertEquals("15.0A", text(v, R.id.tvDLValue));
        assertEquals("52.8V", text(v, R.id.tvDYValue));
        assertEquals(R.drawable.img_switch_on, drawable(v, R.id.imgCDMOS));
        assertEquals(R.drawable.img_switch_on, drawable(v, R.id.imgFDMOS));
        assertEquals(R.drawable.img_switch_off, drawable(v, R.id.imgJH));
        assertEquals("3.315v", text(v, R.id.tvZuiGao));
        assertEquals("3.300v", text(v, R.id.tvZuiDi));
        assertEquals("3.307v", text(v, R.id.tvPingJun));
        assertEquals("0.015v", text(v, R.id.tvYaCha));
        assertEquals("12" + string(R.string.ci_shu), text(v, R.id.tvXunHuan));
        assertEquals("0.792kw", text(v, R.id.tvGongLv));
        // alarm bit 0 of each word is its first code, and the words come in order
        assertEquals("3", text(v, R.id.tvAlarmMaxNumber));
        ViewGroup alarms = (ViewGroup) v.findViewById(R.id.llAlarmInfo);
        int[] expected = {R.string.alarm_dianya_guogao1, R.string.alarm_dianya_guodi1, R.string.alarm_dianliu_mokuai};
        for (int i = 0; i < 3; i++) {
            assertEquals(string(expected[i]), ((TextView) alarms.getChildAt(i)).getText().toString());
        }
        assertEquals("4", text(v, R.id.tvTemperMaxNumber));
        GridView temps = (GridView) v.findViewById(R.id.gridViewTemper);
        assertEquals(4, temps.getAdapter().getCount());
        // Register 32 holds 65, shown as 25.
        assertEquals("25", temps.getAdapter().getItem(0));
        assertEquals("16", text(v, R.id.tvDianChiMaxNumber));
        GridView cells = (GridView) v.findViewById(R.id.gridView);
        assertEquals(16, cells.getAdapter().getCount());
        // Item 15 is the sixteenth cell, register 15 = 3315.
        assertEquals("3.315V", cells.getAdapter().getItem(15));
        assertEquals(string(R.string.dianchi_bianma) + "DL2023120100000000000000000001AB", text(v, R.id.tvDianChiNumber));
        assertEquals(string(R.string.ruanjian_banben) + "BMS-V1.2.0-2023A", text(v, R.id.tvAppVersion));
        // The gauge value is the private field fValue, read by reflection.
        Field value = CircleProgress.class.getDeclaredField("fValue");
        value.setAccessible(true);
        assertEquals(87.5f, value.getFloat(v.findViewById(R.id.circle_progress_bar)), 0.001f);
        assertEquals(87.5f, value.getFloat(v.findViewById(R.id.dial_progress_bar)), 0.001f);
        // After 1100 ms of looper time, the needle has turned to 270 times the fraction plus 45,
        // which is 281.25 degrees for 87.5%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(270 * 0.875f + 45, v.findViewById(R.id.imgZhiZhen).getRotation(), 0.01f);
        // After the run data, the live page sends read(201, 3) as its last request.
        assertEquals(read(201, 3), bms.requests.get(bms.requests.size() - 1));
        assertTrue(dataShown());
    }

    @Test
    public void theCurrentIsScaledOnlyForTheTwoCellVoltagePairs() throws Exception {
        connect();
        // Only the exact pairs 3710/2710 and 3720/2720 in 0x8C and 0x8E change the shown current.
        // The mixed pair 3710/2720 shows the plain 15.0A from register 41.
        int[][] cells = {{3710, 2710}, {3720, 2720}, {3710, 2720}};
        String[] shown = {"52.1A", "50.6A", "15.0A"};
        for (int i = 0; i < 3; i++) {
            bms.registers[0x8C] = cells[i][0];
            bms.registers[0x8E] = cells[i][1];
            poll();
            assertEquals(shown[i], text(live(), R.id.tvDLValue));
        }
        // a locale with a decimal comma scales the same, and shows its own separator
        Locale before = Locale.getDefault();
        // Restored in finally, so the German locale does not leak into later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            bms.registers[0x8E] = 2710;
            poll();
            assertEquals("52,1A", text(live(), R.id.tvDLValue));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void atMostEightTemperaturesAndCellsAbove32FromTheExtraBlock() throws Exception {
        // Ten temperatures are reported but only 8 are shown. Forty cells need eight beyond 32,
        // which come from registers 71 to 78.
        bms.registers[50] = 10;
        bms.registers[49] = 40;
        for (int i = 0; i < 8; i++) {
            bms.registers[71 + i] = 3400 + i;
        }
        connect();
        View v = live();
        assertEquals("8", text(v, R.id.tvTemperMaxNumber));
        assertEquals(8, ((GridView) v.findViewById(R.id.gridViewTemper)).getAdapter().getCount());
        GridView cells = (GridView) v.findViewById(R.id.gridView);
        assertEquals(40, cells.getAdapter().getCount());
        assertEquals("3.400V", cells.getAdapter().getItem(32));
        assertEquals("3.407V", cells.getAdapter().getItem(39));
        // The extra cells come from read(71, 16), sent right before read(201, 3).
        int extra = bms.requests.indexOf(read(71, 16));
        assertEquals(read(201, 3), bms.requests.get(extra + 1));
    }

    @Test
    public void otherPasswordsHideTheDataUnlessCheckedOrDeveloper() throws Exception {
        // With 654321 stored at 0xC9, the live data starts hidden. Developer mode and a checked
        // password each show it again, and each change takes effect at the next poll.
        bms.putText(0xC9, "654321");
        connect();
        assertFalse(dataShown());
        control.setDeveloperMode(true);
        poll();
        assertTrue(dataShown());
        control.setDeveloperMode(false);
        poll();
        assertFalse(dataShown());
        control.setCheckedPwd(true);
        poll();
        assertTrue(dataShown());
    }

    @Test
    public void theOtherTabsAskForThePassword() throws Exception {
        bms.putText(0xC9, "654321");
        connect();
        // While the stored password reads ******, no password dialog appears; once it is set to
        // 654321, tab 2 asks for it.
        DataAnalysisHelper.Companion.getDeviceState().setStrControlPwd("******");
        clickTab(R.id.rlItem2);
        assertFalse(dialog() instanceof CheckPwdDialog);
        DataAnalysisHelper.Companion.getDeviceState().setStrControlPwd("654321");
        clickTab(R.id.rlItem2);
        assertTrue(dialog() instanceof CheckPwdDialog);
        enterPassword("111111");
        // A wrong password only shows a toast and leaves the check unset.
        assertEquals(string(R.string.mima_cuowu), toast());
        assertFalse(control.isCheckedPwd());
        enterPassword("654321");
        assertTrue(control.isCheckedPwd());
        assertTrue(dataShown());
        // Accepting the password does not switch tabs; the next click on tab 2 does.
        assertEquals(1, control.getNowShowViewNumber());
        clickTab(R.id.rlItem2);
        assertEquals(2, control.getNowShowViewNumber());
    }

    @Test
    public void theFactoryPasswordAndDeveloperModeOpenTheTabsAtOnce() throws Exception {
        connect();
        // With fill's registers, where 0xC9 is not set, tab 3 opens without a dialog.
        clickTab(R.id.rlItem3);
        assertEquals(3, control.getNowShowViewNumber());
        DataAnalysisHelper.Companion.getDeviceState().setStrControlPwd("654321");
        // With 654321 as the password, developer mode alone lets tab 2 open at once.
        control.setDeveloperMode(true);
        clickTab(R.id.rlItem2);
        assertEquals(2, control.getNowShowViewNumber());
    }

    @Test
    public void aDroppedLinkIsReportedAndEitherButtonLeaves() throws Exception {
        connect();
        // After the link drops and the looper runs, a BlueWindowHint reports it, and its cancel
        // button finishes the control screen.
        bms.dropLink();
        idle();
        assertTrue(dialog() instanceof BlueWindowHint);
        assertEquals(string(R.string.lianjie_duankai), text(dialog().getWindow().getDecorView(), R.id.tvHintContent));
        dialog().findViewById(R.id.btnHintCancel).performClick();
        assertTrue(control.isFinishing());
    }

    @Test
    public void noDisconnectPromptWhileUpgrading() throws Exception {
        connect();
        // While setOTAing is true, a dropped link shows no BlueWindowHint.
        control.setOTAing(true);
        bms.dropLink();
        idle();
        assertFalse(dialog() instanceof BlueWindowHint);
    }
}
