/*
 * Screen that confirms the restore: confirm hands a write packet to the running
 * MainBLEListActivity instance and closes, and cancel only closes.
 */
package com.inuker.bluetooth.NEWBLE;

import android.os.Bundle;
import android.view.View;

import com.inuker.bluetooth.R;
import com.inuker.bluetooth.data.CreateCtrDataHelper;

/**
 * Asks before restoring the factory settings; confirm writes the restore code (0xF3).
 */
public class HuiFuDialog extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huifu_dialog);
        findViewById(R.id.btnHuiFuConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The write goes through MainBLEListActivity.getInstance(), so that activity must
                // still exist while this screen is open; this screen only builds the packet.
                MainBLEListActivity.getInstance().startSetData(
                        CreateCtrDataHelper.Companion.getWriteDataByLocNumber(0xF3, 0));
                finish();
            }
        });
        findViewById(R.id.btnHuiFuCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
