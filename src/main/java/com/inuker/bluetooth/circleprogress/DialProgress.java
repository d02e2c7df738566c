/*
 * Reuses the CircleProgress drawing and changes only the angles: starting at 135° and sweeping
 * 270° leaves a 90° gap centred at the bottom, and a value of 50 fills 135°.
 */
package com.inuker.bluetooth.circleprogress;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The dial form of CircleProgress: a 270° arc open at the bottom, as the pointer sweeps.
 */
public class DialProgress extends CircleProgress {

    public DialProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        fStartAngle = 135;
        fSweepAngle = 270;
    }
}
