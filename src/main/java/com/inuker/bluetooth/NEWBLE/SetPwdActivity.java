/*
 * Sends a new password as a write through MainBLEListActivity, then waits for a broadcast saying
 * the device took it; only that broadcast shows success and closes the screen.
 */
package com.inuker.bluetooth.NEWBLE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.inuker.bluetooth.R;
import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.CreateCtrDataHelper;

/**
 * Changes the control password: six characters, written to the three password registers.
 */
public class SetPwdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pwd);
        final EditText edNewPwd = (EditText) findViewById(R.id.edNewPwd);
        findViewById(R.id.btnSetPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length check counts encoded bytes in the platform's default charset, not
                // characters: "abc123" is six bytes and passes, while "abc12" gets the length
                // toast.
                String strPwd = edNewPwd.getText().toString();
                // The write holds three registers, that is six bytes.
                if (strPwd.getBytes().length != 6) {
                    showToast(getString(R.string.mima_changdu));
                    return;
                }
                // The screen stays open after sending, and closing waits for the receiver below,
                // so a write the device never confirms leaves the user here.
                MainBLEListActivity.getInstance().startSetData(CreateCtrDataHelper.Companion.getWritePwd(strPwd));
            }
        });
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Registered at the end of onCreate and unregistered in onDestroy as a pair; the receiver
        // is a field, so it already exists when this call runs.
        registerReceiver(broadcastReceiver, new IntentFilter(BaseVolume.BROADCAST_RECVPIPE_TYPE_SETI_PWD));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with this action counts as success, and the intent's extras are not
            // read.
            showToast(getString(R.string.xiugai_chenggong));
            finish();
        }
    };
}
