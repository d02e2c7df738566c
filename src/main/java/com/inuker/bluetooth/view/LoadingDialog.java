/*
 * Wraps a loading layout with a main-looper Handler: showAndMsg sets the text, restarts a one-shot
 * close timer and shows the dialog, and dismissAndTime cancels the timer and closes.
 */
package com.inuker.bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.inuker.bluetooth.R;

/**
 * Loading dialog with a status text. Once shown it closes by itself after TIME_OUT ms unless it
 * is shown again; dismissAndTime closes it and stops that timer.
 */
public class LoadingDialog extends Dialog {

    private static final long TIME_OUT = 10000;
    private final TextView tvLoadingMsg;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public LoadingDialog(Context context) {
        super(context, R.style.dialog_style);
        setContentView(R.layout.dialog_loading);
        tvLoadingMsg = (TextView) findViewById(R.id.tvLoadingMsg);
    }

    public void showAndMsg(String msg) {
        tvLoadingMsg.setText(msg);
        // Removing the old callback first means each show restarts the countdown: shown at 0 s and
        // again at 4 s, the dialog closes at 14 s, not 10 s.
        handler.removeCallbacks(timeOutRunnable);
        handler.postDelayed(timeOutRunnable, TIME_OUT);
        show();
    }

    public void updateStatusText(String msg) {
        // Changes only the text and leaves the timer running.
        tvLoadingMsg.setText(msg);
    }

    public void dismissAndTime() {
        handler.removeCallbacks(timeOutRunnable);
        dismiss();
    }
}
