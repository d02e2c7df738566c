/*
 * Drives the balance tab against a StandInBms filled by BmsTestCase.fill and checks both
 * directions: what the tab reads and shows after a poll, and which write frames its set buttons
 * and switch send. Each test opens the tab through openBalance, then compares the StandInBms
 * request log with frames built by read and write.
 */
package com.inuker.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class BalanceTest extends BmsTestCase {

    /**
     * Decor view of the ZhuDongJunHengActivity child; set only by openBalance.
     */
    private View balance;

    /**
     * Connects and switches to tab 3, where clickTab waits for the tab's first settings poll and
     * its replies. It then sets whether the password counts as checked; with false, the first
     * write asks for it.
     */
    private void openBalance(boolean checked) throws InterruptedException {
        connect();
        clickTab(R.id.rlItem3);
        balance = child("ZhuDongJunHengActivity").getWindow().getDecorView();
        control.setCheckedPwd(checked);
    }

    private void set(int edit, String value, int button) {
        ((android.widget.EditText) balance.findViewById(edit)).setText(value);
        balance.findViewById(button).performClick();
        idle();
    }

    /**
     * Newest frame the StandInBms received; this fails on an empty log.
     */
    private String lastRequest() {
        return bms.requests.get(bms.requests.size() - 1);
    }

    private int switchIcon() {
        return shadowOf(((ImageView) balance.findViewById(R.id.imgJunHengKaiGuan)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aSettingsReplyFillsTheParametersThenTheStateThenTheBalanceSettings() throws Exception {
        openBalance(false);
        int n = bms.requests.size();
        // After the settings reply the tab sends read(0x3E, 4) and then read(0xCC, 5), so the
        // three newest requests come in this order.
        assertEquals(read(0x80, 41), bms.requests.get(n - 3));
        assertEquals(read(0x3E, 4), bms.requests.get(n - 2));
        assertEquals(read(0xCC, 5), bms.requests.get(n - 1));
        int[] ids = {R.id.tvXiuMianDengDai, R.id.tvDanTiGuoYa, R.id.tvDanTiQianYa, R.id.tvFangDianGaoWenBaoHu,
                R.id.tvFangDianDiWenBaoHu, R.id.tvJunHengKaiQiDianYa, R.id.tvJunHengKaiQiYaCha,
                R.id.tvJunHengZhuangTaiState, R.id.tvJunHengDianLiuState, R.id.tvJunHengWeiZhiState,
                R.id.tvDianChiChuanShu, R.id.tvJunHengDianLiu};
        // Traced from fill: 0x8A=300 gives 300S, 0x8C=3650 gives 3.65V, 0x9C=100 gives 60℃ and
        // 0x9E=20 gives -20℃ (both less 40), and 0xD0=20 gives 2.0A.
        String[] shown = {"300S", "3.65V", "2.50V", "60℃", "-20℃", "3.40V", "0.03V", "ON", "2.5A", "3", "16", "2.0A"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(balance, ids[i]));
        }
        assertEquals(R.drawable.img_switch_open, switchIcon());
    }

    @Test
    public void setButtonsWriteTheirScaledRegisterAfterThePassword() throws Exception {
        openBalance(false);
        int sent = bms.requests.size();
        // Input that does not parse as a number must send nothing, which the unchanged request
        // count checks.
        for (String notANumber : new String[]{"", "-", "."}) {
            set(R.id.edJunHengDianLiu, notANumber, R.id.btnJunHengDianLiu);
        }
        assertEquals(sent, bms.requests.size());
        set(R.id.edJunHengDianLiu, "2.5", R.id.btnJunHengDianLiu);
        // Only the first write asks for the password; once it is accepted, the later set buttons
        // write without a dialog.
        enterPassword("123456");
        // Scaling per field: 2.5 becomes 25, -10 becomes 30 (plus 40), 3.6 becomes 3600, and 24 is
        // sent as is.
        assertEquals(write(0xD0, 25), lastRequest());
        set(R.id.edFangDianGaoWenBaoHu, "-10", R.id.btnFangDianGaoWenBaoHu);
        assertEquals(write(0x9C, 30), lastRequest());
        set(R.id.edDanTiGuoYa, "3.6", R.id.btnDanTiGuoYa);
        assertEquals(write(0x8C, 3600), lastRequest());
        set(R.id.edDianChiChuanShu, "24", R.id.btnDianChiChuanShu);
        assertEquals(write(0xCE, 24), lastRequest());
    }

    @Test
    public void theBalanceSwitchWritesItsOtherStateBothWays() throws Exception {
        openBalance(true);
        balance.findViewById(R.id.imgJunHengKaiGuan).performClick();
        idle();
        assertEquals(write(0xCF, 0), lastRequest());
        // A settings poll is sent by hand before the icon is checked. 0xCF starts at 1, so the
        // first click writes 0, the icon is expected closed after the poll, and the next click
        // writes 1.
        list.startSendData(read(0x80, 41));
        settle(100);
        assertEquals(R.drawable.img_switch_close, switchIcon());
        balance.findViewById(R.id.imgJunHengKaiGuan).performClick();
        idle();
        assertEquals(write(0xCF, 1), lastRequest());
    }
}
