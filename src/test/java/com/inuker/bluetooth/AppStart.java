/*
 * Robolectric test that opens the device list, advertises two devices, prints what the list
 * adapter holds and renders the window to a PNG; NATIVE graphics mode makes draw produce real
 * pixels. startList, advertise, idle, listView, list and bms come from BmsTestCase.
 */
package com.inuker.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.standin.StandInBms;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the app as Android's launcher starts it, with Bluetooth on and the stand-in
 * BMS advertising. Prints the devices the list shows and saves the screen to target/app-start.png.
 * Left out of the test run: it checks nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends BmsTestCase {

    @Test
    public void start() throws Exception {
        startList();
        advertise(bms);
        advertise(new StandInBms("C8:47:8C:00:00:02", "DL-BMS-02"));
        idle();
        ListAdapter devices = listView().getAdapter();
        System.out.println("Devices listed: " + devices.getCount());
        for (int i = 0; i < devices.getCount(); i++) {
            // The cast expects SearchResult items, which is what DeviceListAdapter.getItem
            // returns.
            SearchResult device = (SearchResult) devices.getItem(i);
            System.out.println("  " + device.getName() + "  " + device.getAddress());
        }
        View screen = list.getWindow().getDecorView();
        // EXACTLY specs force a 480 × 800 px layout whatever size the views ask for, matching the
        // bitmap so the whole window is drawn.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
