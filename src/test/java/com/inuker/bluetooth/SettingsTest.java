package com.inuker.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.inuker.bluetooth.NEWBLE.HuiFuDialog;
import com.inuker.bluetooth.NEWBLE.SetPwdActivity;
import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.CreateCtrDataHelper;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.view.AddMenuWindowDialog;
import com.inuker.bluetooth.view.AreaAddWindowHint;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class SettingsTest extends BmsTestCase {

    /**
     * Index 0 to 4 picks page 1 to 5; page(4) holds the MOS switches, the version row and the
     * zero, restart, restore and password actions.
     */
    private static final int[] TITLES = {R.id.tvTitle1, R.id.tvTitle2, R.id.tvTitle3, R.id.tvTitle4, R.id.tvTitle5};
    private Activity settings;

    private void openSettings(boolean checked) throws InterruptedException {
        connect();
        clickTab(R.id.rlItem2);
        settings = child("SetValueActivity");
        // With false, a setting write waits until enterPassword is called; with true, it is sent
        // at once.
        control.setCheckedPwd(checked);
    }

    /** Shows page index through its title and gives the screen. */
    private View page(int index) throws InterruptedException {
        settings.findViewById(TITLES[index]).performClick();
        // Lets the page switch apply before the caller reads or clicks views on it.
        settle(50);
        return settings.getWindow().getDecorView();
    }

    private void set(View page, int edit, String value, int button) {
        ((EditText) page.findViewById(edit)).setText(value);
        page.findViewById(button).performClick();
        // Runs the posted work, so the resulting request is recorded before lastRequest looks at
        // it.
        idle();
    }

    private String lastRequest() {
        // Needs at least one recorded request; an empty list throws.
        return bms.requests.get(bms.requests.size() - 1);
    }

    private void poll() throws InterruptedException {
        // Asks for 41 registers from 0x80, that is 0x80 through 0xA8, which covers the battery
        // type at 0x89, then waits for the reply to refresh the pages.
        list.startSendData(read(0x80, 41));
        settle(100);
    }

    /** Confirms the latest AreaAddWindowHint after checking its message. */
    private void confirm(int message) {
        Dialog d = dialog();
        assertTrue(d instanceof AreaAddWindowHint);
        assertEquals(string(message), text(d.getWindow().getDecorView(), R.id.tvHintContent));
        d.findViewById(R.id.btnHintConfirm).performClick();
        idle();
    }

    private Activity started(Class<? extends Activity> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so a second started call sees the
        // next launch. The activity is not run by Robolectric on its own, so it is built and set
        // up here from that intent.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void everySettingsReplyFillsTheFivePagesThenReadsThePassword() throws Exception {
        openSettings(false);
        // Opening the screen ends by reading three registers from 0xC9, where the password's six
        // characters sit two to a register.
        assertEquals(read(0xC9, 3), lastRequest());
        View p = page(0);
        // Voltages show two decimals and currents one, each followed by its unit.
        String[] page1 = {"3.65V", "2.50V", "58.40V", "40.00V", "0.30V", "100.0A", "150.0A"};
        int[] ids1 = {R.id.tvDanGuoV1, R.id.tvDanQianV1, R.id.tvZongGuoV1, R.id.tvZongQianV1, R.id.tvYaChaV1,
                R.id.tvChongGuoV1, R.id.tvFangGuoV1};
        for (int i = 0; i < ids1.length; i++) {
            assertEquals(page1[i], text(p, ids1[i]));
        }
        p = page(1);
        assertEquals(string(R.string.linsuan_tieli), text(p, R.id.tvDianLeiV2));
        assertEquals(View.VISIBLE, p.findViewById(R.id.tvDianLeiV2).getVisibility());
        assertEquals("100.0AH", text(p, R.id.tvERongV2));
        assertEquals("300S", text(p, R.id.tvXiuDengV2));
        assertEquals("87.5%", text(p, R.id.tvSOCV2));
        assertEquals("0.03V", text(p, R.id.tvJunChaV2));
        p = page(2);
        assertEquals("2", text(p, R.id.tvCaiDanV3));
        assertEquals("8", text(p, R.id.tvCaiWen3V3));
        p = page(3);
        assertEquals("55℃", text(p, R.id.tvChongGaoV4));
        assertEquals("-20℃", text(p, R.id.tvFangDiV4));
        assertEquals("15℃", text(p, R.id.tvWenChaV4));
        assertEquals("80℃", text(p, R.id.tvGongWenV4));
        p = page(4);
        ImageView chong = (ImageView) p.findViewById(R.id.imgChongSwitch);
        assertEquals(Boolean.TRUE, chong.getTag());
        assertEquals(R.drawable.img_switch_open, shadowOf(chong.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void setControlsWriteTheirScaledRegisterAfterThePasswordAndTheEchoRefreshes() throws Exception {
        openSettings(false);
        View p = page(0);
        int sent = bms.requests.size();
        // Empty text, a lone minus and a lone point are not numbers, so none of them sends a
        // request.
        for (String notANumber : new String[]{"", "-", "."}) {
            set(p, R.id.tvDanGuoE1, notANumber, R.id.tvDanGuoS1);
        }
        assertEquals(sent, bms.requests.size());
        set(p, R.id.tvDanGuoE1, "3.6", R.id.tvDanGuoS1);
        enterPassword("123456");
        // The write appears only after the password is entered; 3.6 V goes out as 3600.
        assertEquals(write(0x8C, 3600), lastRequest());
        settle(50);
        assertEquals("设置成功！", toast());
        // Index 0x0C of the stored settings list is register 0x8C, so the list starts at register
        // 0x80; the echo updates it and the page shows "3.60V".
        assertEquals(3600, (int) DataAnalysisHelper.Companion.getDeviceState().getContentByteArrayByReadSet().get(0x0C));
        assertEquals("3.60V", text(p, R.id.tvDanGuoV1));
        // the over-current offsets and the temperature offset
        set(p, R.id.tvChongGuoE1, "120", R.id.tvChongGuoS1);
        // No second password entry is needed here. For 120 A, charge over-current is written as
        // 30000 − 1200 = 28800.
        assertEquals(write(0x94, 28800), lastRequest());
        set(p, R.id.tvFangGuoE1, "120", R.id.tvFangGuoS1);
        // Discharge over-current goes the other way: 30000 + 1200 = 31200.
        assertEquals(write(0x96, 31200), lastRequest());
        p = page(3);
        set(p, R.id.tvChongGaoE4, "50", R.id.tvChongGaoS4);
        // Temperatures carry an offset of 40: 50 ℃ is written as 90.
        assertEquals(write(0x98, 90), lastRequest());
    }

    @Test
    public void theBatteryTypeIsChosenFromTheMenuOnceKnown() throws Exception {
        openSettings(true);
        View p = page(1);
        p.findViewById(R.id.tvSelectDianChi).performClick();
        Dialog menu = dialog();
        assertTrue(menu instanceof AddMenuWindowDialog);
        assertEquals(string(R.string.dianchi_leixing), text(menu.getWindow().getDecorView(), R.id.tvMenuTitle));
        ListView items = (ListView) menu.findViewById(R.id.lvMenu);
        assertEquals(string(R.string.tai_suanli), items.getAdapter().getItem(2));
        // The third entry, at position 2, writes 2 to register 0x89, so the menu position is the
        // value written.
        items.performItemClick(null, 2, 2);
        idle();
        assertEquals(write(0x89, 2), lastRequest());
        // 7 is not a type the page names, so after the poll the label is hidden.
        bms.registers[0x89] = 7;
        poll();
        assertEquals(View.INVISIBLE, p.findViewById(R.id.tvDianLeiV2).getVisibility());
        p.findViewById(R.id.tvSelectDianChi).performClick();
        // With the type unknown, the click opens no new dialog: the latest dialog is still the
        // first menu.
        assertSame(menu, dialog());
    }

    @Test
    public void theMosSwitchesAskThenWriteTheOtherState() throws Exception {
        // The discharge switch starts off, while the charge switch keeps the on state the first
        // test shows.
        bms.registers[0xA6] = 0;
        openSettings(true);
        View p = page(4);
        p.findViewById(R.id.imgChongSwitch).performClick();
        confirm(R.string.queding_tingchong);
        // Tapping the on charge switch asks to stop charging and writes 0 to 0xA5.
        assertEquals(write(0xA5, 0), lastRequest());
        p.findViewById(R.id.imgFangSwitch).performClick();
        confirm(R.string.queding_kaifang);
        // The off discharge switch asks to open and writes 1 to 0xA6.
        assertEquals(write(0xA6, 1), lastRequest());
    }

    @Test
    public void zeroAndRestartAreConfirmedAndRestartClosesTheControlScreen() throws Exception {
        openSettings(true);
        View p = page(4);
        p.findViewById(R.id.llGuiLing).performClick();
        confirm(R.string.queding_guiling_yiyemian);
        assertEquals(write(0xF1, 0x5F), lastRequest());
        p.findViewById(R.id.llChongQi).performClick();
        confirm(R.string.queding_chongqi_yiyemian);
        assertEquals(write(0xF0, 0x51), lastRequest());
        // Only the restart finishes the control screen; zeroing leaves it open.
        assertTrue(control.isFinishing());
    }

    @Test
    public void restoreAsksThenWritesTheRestoreCodeWhoseEchoLeavesTheSettingsCopy() throws Exception {
        openSettings(true);
        page(4).findViewById(R.id.llHuiFu).performClick();
        Activity ask = started(HuiFuDialog.class);
        assertEquals(string(R.string.queding_huifu), text(ask.getWindow().getDecorView(), R.id.tvHuiFuMsg));
        // Copied before confirming, so the comparison after the echo shows that the restore reply
        // leaves the stored settings unchanged.
        ArrayList<Integer> copy = new ArrayList<Integer>(DataAnalysisHelper.Companion.getDeviceState().getContentByteArrayByReadSet());
        ask.findViewById(R.id.btnHuiFuConfirm).performClick();
        idle();
        assertTrue(ask.isFinishing());
        assertEquals(write(0xF3, 0), lastRequest());
        settle(50);
        assertEquals("设置成功！", toast());
        assertEquals(copy, DataAnalysisHelper.Companion.getDeviceState().getContentByteArrayByReadSet());
        page(4).findViewById(R.id.llHuiFu).performClick();
        ask = started(HuiFuDialog.class);
        int sent = bms.requests.size();
        // Cancelling closes the dialog and sends nothing.
        ask.findViewById(R.id.btnHuiFuCancel).performClick();
        assertTrue(ask.isFinishing());
        assertEquals(sent, bms.requests.size());
    }

    @Test
    public void aNewSixCharacterPasswordIsWrittenAndItsReplyReturns() throws Exception {
        openSettings(true);
        page(4).findViewById(R.id.llMiMa).performClick();
        Activity pwd = started(SetPwdActivity.class);
        int sent = bms.requests.size();
        // Empty and five-character passwords are refused with the length toast and send no
        // request.
        for (String wrong : new String[]{"", "12345"}) {
            set(pwd.getWindow().getDecorView(), R.id.edNewPwd, wrong, R.id.btnSetPwd);
            assertEquals(string(R.string.mima_changdu), toast());
        }
        assertEquals(sent, bms.requests.size());
        set(pwd.getWindow().getDecorView(), R.id.edNewPwd, "654321", R.id.btnSetPwd);
        // The recorded requests are upper-case hex, so the helper's frame is upper-cased before
        // comparing.
        assertEquals(CreateCtrDataHelper.Companion.getWritePwd("654321").toUpperCase(), lastRequest());
        settle(50);
        assertEquals(string(R.string.xiugai_chenggong), toast());
        assertTrue(pwd.isFinishing());
        // After the reply, "654321" leaves 0x3635 in register 0xC9, the ASCII codes of '6' and
        // '5'.
        assertEquals(0x3635, bms.registers[0xC9]);
    }

    /**
     * The version reads as 2.minor.patch: (2, 0) shows "2.2.0" and (1, 3) shows "2.1.3". The
     * selected device's scan record is rebuilt before the broadcast, so the page rereads it.
     */
    private void announceVersion(int minor, int patch) throws InterruptedException {
        bms.minor = minor;
        bms.patch = patch;
        list.nowSelectDevice.versions = BaseVolume.bytesToHexString(bms.scanRecord());
        app.sendBroadcast(new Intent(BaseVolume.BROADCAST_QUERY_VERSIONS));
        settle(20);
    }

    @Test
    public void theModuleVersionOffersAnUpgradeBelow214() throws Exception {
        openSettings(true);
        View p = page(4);
        assertEquals(View.VISIBLE, p.findViewById(R.id.rlVersions).getVisibility());
        assertEquals("2.1.4", text(p, R.id.tvVersions));
        assertEquals(View.GONE, p.findViewById(R.id.imgRed).getVisibility());
        announceVersion(2, 0);
        assertEquals("2.2.0", text(p, R.id.tvVersions));
        assertEquals(View.GONE, p.findViewById(R.id.imgRed).getVisibility());
        announceVersion(1, 3);
        // Only a version below 2.1.4 gets the upgrade suffix and the red mark.
        assertEquals("2.1.3" + string(R.string.ke_shengji), text(p, R.id.tvVersions));
        assertEquals(View.VISIBLE, p.findViewById(R.id.imgRed).getVisibility());
    }
}
