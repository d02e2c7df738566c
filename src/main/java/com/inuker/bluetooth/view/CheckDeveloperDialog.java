/*
 * The same check as CheckPwdDialog; only the title text differs, set after the parent constructor
 * has set its default.
 */
package com.inuker.bluetooth.view;

import android.content.Context;

import com.inuker.bluetooth.R;

/**
 * The password check under the developer title.
 */
public class CheckDeveloperDialog extends CheckPwdDialog {

    public CheckDeveloperDialog(Context context, int theme) {
        super(context, theme);
        tvPwdTitle.setText(R.string.kaifazhe_mima);
    }
}
