/*
 * Base activity whose onCreate fills the shared fields that subclasses rely on, so a subclass must
 * call super.onCreate before it touches mContext, mHandler or loadingDialog.
 */
package com.inuker.bluetooth.NEWBLE;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.inuker.bluetooth.view.LoadingDialog;

/**
 * Base of every screen: the activity as mContext, a main-thread handler and the loading dialog.
 */
public class BaseActivity extends Activity {

    public Context mContext;
    public Handler mHandler;
    public LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Bound to the main looper, so anything posted to it runs on the UI thread, even when it
        // is posted from a worker thread.
        mHandler = new Handler(Looper.getMainLooper());
        loadingDialog = new LoadingDialog(this);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
