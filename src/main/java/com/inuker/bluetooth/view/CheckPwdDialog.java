/*
 * Password gate: the caller supplies the expected password through setOldPwd and a listener
 * through setOnClickListener, and the confirm button compares the typed text against that
 * password.
 */
package com.inuker.bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.inuker.bluetooth.R;

/**
 * Asks for a password. OK with the text equal to the one given by setOldPwd closes the dialog
 * and calls onClick; any other text, an empty one too, gives a toast and the dialog stays.
 */
public class CheckPwdDialog extends Dialog {

    public interface onClickListener {
        void onCancel();

        void onClick(String password);
    }

    /**
     * Protected so subclasses such as CheckDeveloperDialog can retitle the dialog.
     */
    protected final TextView tvPwdTitle;
    private final EditText edPwd;
    /**
     * Starts empty, and the confirm check refuses empty input, so no input passes until setOldPwd
     * gives a non-empty value.
     */
    private String oldPwd = "";
    private onClickListener listener;

    public CheckPwdDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_check_pwd);
        tvPwdTitle = (TextView) findViewById(R.id.tvPwdTitle);
        tvPwdTitle.setText(R.string.qing_shuru_mima);
        edPwd = (EditText) findViewById(R.id.edPwd);
        findViewById(R.id.btnPwdConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = edPwd.getText().toString();
                // The comparison is exact and case-sensitive: "Abc" does not match "abc", and
                // leading or trailing spaces count.
                if (!password.equals("") && password.equals(oldPwd)) {
                    dismiss();
                    // Closes first, then hands the typed text, which equals the expected one, to
                    // the listener.
                    listener.onClick(password);
                } else {
                    Toast.makeText(getContext(), R.string.mima_cuowu, Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.btnPwdCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel both closes the dialog and reports onCancel.
                dismiss();
                listener.onCancel();
            }
        });
    }

    public void setOldPwd(String oldPwd) {
        this.oldPwd = oldPwd;
    }

    public void setOnClickListener(onClickListener listener) {
        this.listener = listener;
    }
}
