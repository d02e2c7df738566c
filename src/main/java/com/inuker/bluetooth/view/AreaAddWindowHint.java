/*
 * The constructors build on each other: the base one inflates the layout, sets the default title
 * and wires both buttons, the next sets title, message and listener, and the last can hide cancel.
 * updateContent and setListener change the message and the callback after construction.
 */
package com.inuker.bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.inuker.bluetooth.R;

/**
 * Confirmation dialog: a title, a message, cancel and confirm. Confirm closes it and calls
 * refreshListener with the message shown.
 */
public class AreaAddWindowHint extends Dialog {

    public interface PeriodListener {
        void refreshListener(String strContent);
    }

    private final TextView tvHintTitle;
    private final TextView tvHintContent;
    private PeriodListener listener;

    /**
     * Leaves listener unset, so callers using this form need setListener before confirm is tapped.
     */
    public AreaAddWindowHint(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_window_hint);
        tvHintTitle = (TextView) findViewById(R.id.tvHintTitle);
        tvHintContent = (TextView) findViewById(R.id.tvHintContent);
        tvHintTitle.setText(R.string.xitong_tishi);
        findViewById(R.id.btnHintConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Reads the message at tap time, so the listener receives any text set later
                // through updateContent.
                listener.refreshListener(tvHintContent.getText().toString());
            }
        });
        findViewById(R.id.btnHintCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public AreaAddWindowHint(Context context, int theme, String title, PeriodListener listener,
                             String content) {
        this(context, theme);
        // Overwrites the default title that the base constructor set.
        tvHintTitle.setText(title);
        tvHintContent.setText(content);
        this.listener = listener;
    }

    /**
     * With onlyConfirm the cancel button is hidden.
     */
    public AreaAddWindowHint(Context context, int theme, String title, PeriodListener listener,
                             String content, boolean onlyConfirm) {
        this(context, theme, title, listener, content);
        if (onlyConfirm) {
            // GONE removes the button from the layout so it takes no space, rather than only
            // making it invisible.
            findViewById(R.id.btnHintCancel).setVisibility(View.GONE);
        }
    }

    public void updateContent(String content) {
        tvHintContent.setText(content);
    }

    public void setListener(PeriodListener listener) {
        this.listener = listener;
    }
}
