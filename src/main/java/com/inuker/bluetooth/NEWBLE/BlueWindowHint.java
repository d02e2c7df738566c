/*
 * Adapts AreaAddWindowHint to a two-method listener: the parent's confirm callback is forwarded to
 * confirmListener and its text argument is dropped, while cancel is rewired so it reports too.
 */
package com.inuker.bluetooth.NEWBLE;

import android.content.Context;
import android.view.View;

import com.inuker.bluetooth.R;
import com.inuker.bluetooth.view.AreaAddWindowHint;

/**
 * System prompt with confirm and cancel, each reported to its own PeriodListener method.
 */
public class BlueWindowHint extends AreaAddWindowHint {

    public interface PeriodListener {
        void confirmListener();

        void cancelListener();
    }

    public BlueWindowHint(Context context, int theme, String title, final PeriodListener listener,
                          String content, boolean showCancel) {
        super(context, theme, title, new AreaAddWindowHint.PeriodListener() {
            @Override
            public void refreshListener(String strContent) {
                listener.confirmListener();
            }
        }, content, !showCancel);
        // Replaces the cancel handler installed by the parent constructor, so cancel still closes
        // the dialog and now also calls cancelListener.
        findViewById(R.id.btnHintCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.cancelListener();
            }
        });
    }
}
