/*
 * Shows the policy layout with a back control that finishes the activity and returns to whichever
 * screen opened it.
 */
package com.inuker.bluetooth.NEWBLE;

import android.os.Bundle;
import android.view.View;

import com.inuker.bluetooth.R;

/**
 * The app's privacy policy.
 */
public class ServicePolicyInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_policy);
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
