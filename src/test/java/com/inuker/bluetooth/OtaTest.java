package com.inuker.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.inuker.bluetooth.NEWBLE.BaseActivity;
import com.inuker.bluetooth.circleprogress.utils.MiscUtil;
import com.inuker.bluetooth.otaHelp.WriterOperation;
import com.inuker.bluetooth.view.AreaAddWindowHint;

import org.junit.Test;

import java.time.Duration;

public class OtaTest extends BmsTestCase {

    private BaseActivity settings;

    /** A module below 2.1.4, the version row tapped on page 5 and the upgrade confirmed. */
    private void confirmUpgrade() throws InterruptedException {
        bms.patch = 3;
        connect();
        clickTab(R.id.rlItem2);
        settings = (BaseActivity) child("SetValueActivity");
        control.setCheckedPwd(true);
        settings.findViewById(R.id.tvTitle5).performClick();
        // Lets the page switch apply before the version row on that page is tapped.
        settle(50);
        settings.findViewById(R.id.rlVersions).performClick();
        Dialog ask = dialog();
        assertTrue(ask instanceof AreaAddWindowHint);
        assertEquals(string(R.string.ota_shengji), text(ask.getWindow().getDecorView(), R.id.tvHintTitle));
        assertEquals(string(R.string.queding_shengji_gujian), text(ask.getWindow().getDecorView(), R.id.tvHintContent));
        ask.findViewById(R.id.btnHintConfirm).performClick();
    }

    private String loadingText() {
        return text(settings.loadingDialog.getWindow().getDecorView(), R.id.tvLoadingMsg);
    }

    @Test
    public void theImageReachesTheModuleAndTheRestartIsAsked() throws Exception {
        confirmUpgrade();
        // Polls up to 100 rounds of settle(20) and stops once the control screen reports an
        // upgrade running; the assertion below fails if it never does.
        for (int t = 0; t < 100 && !control.isOTAing(); t++) {
            settle(20);
        }
        assertTrue(control.isOTAing());
        assertArrayEquals(MiscUtil.getFileArrayFromAssetsByFileName("214.bin", app), bms.otaImage);
        assertEquals("100%", loadingText());
        // Advances the main looper clock five seconds so that delayed work posted after the
        // transfer runs and the restart prompt appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dialog done = dialog();
        assertEquals(string(R.string.shengji_wangcheng_liji_chongqi), text(done.getWindow().getDecorView(), R.id.tvHintContent));
        assertEquals(View.GONE, done.findViewById(R.id.btnHintCancel).getVisibility());
        done.findViewById(R.id.btnHintConfirm).performClick();
        assertFalse(control.isOTAing());
    }

    @Test
    public void aSilentModuleStopsTheUpgrade() throws Exception {
        bms.otaSilent = true;
        confirmUpgrade();
        // A silent module gets the fixed failure text and never receives a whole image, so
        // otaImage stays null.
        settle(3500);
        assertEquals("模块无应答，升级失败", loadingText());
        assertNull(bms.otaImage);
    }

    @Test
    public void packetsCarryCommandAddressLengthDataAndChecksum() {
        WriterOperation op = new WriterOperation();
        // Offset 1 and length 3 take {1, 2, 3} and skip the 9. The packet is command 2, address
        // 0x8000 as four big-endian bytes, length 3 as two bytes, the data, then the low byte of
        // the sum of all the earlier bytes (2 + 0x80 + 3 + 1 + 2 + 3 = 139).
        byte[] packet = op.getWritePacket(0x8000, new byte[]{9, 1, 2, 3}, 1, 3);
        assertArrayEquals(new byte[]{2, 0, 0, (byte) 0x80, 0, 0, 3, 1, 2, 3, (byte) (2 + 0x80 + 3 + 1 + 2 + 3)}, packet);
        // Reply layout: command, status 0, the four-byte address 0x8003 (0x8000 moved on by the
        // three data bytes), then the checksum 2 + 0x80 + 3.
        byte[] reply = {2, 0, 0, 0, (byte) 0x80, 3, (byte) (2 + 0x80 + 3)};
        assertEquals(0, op.getReplyStatus(WriterOperation.CMD_WRITE, reply));
        assertEquals(0x8003, op.getReplyAddr(reply));
        // A checksum off by one makes getReplyStatus give -1, whatever the status byte holds.
        reply[6]++;
        assertEquals(-1, op.getReplyStatus(WriterOperation.CMD_WRITE, reply));
        // With a valid checksum, a nonzero status byte such as 2 is returned as it stands.
        byte[] refused = {2, 2, 0, 0, (byte) 0x80, 0, (byte) (2 + 2 + 0x80)};
        assertEquals(2, op.getReplyStatus(WriterOperation.CMD_WRITE, refused));
    }
}
