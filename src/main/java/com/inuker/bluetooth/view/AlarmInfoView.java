/*
 * A plain TextView set up for alarms, with red text and 8 px of padding above and below;
 * setAlarmInfo only sets the text.
 */
package com.inuker.bluetooth.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * One line of the alarm list.
 */
public class AlarmInfoView extends TextView {

    public AlarmInfoView(Context context) {
        super(context);
        setTextColor(Color.RED);
        setPadding(0, 8, 0, 8);
    }

    public void setAlarmInfo(String strInfo) {
        setText(strInfo);
    }
}
