/*
 * Lists the given strings under a title; setListener must be called before any tap, because the
 * item handler reports through it, and cancel closes without reporting.
 */
package com.inuker.bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.inuker.bluetooth.R;

import java.util.List;

/**
 * A titled list of choices; a tap closes it and reports the item's position and text.
 */
public class AddMenuWindowDialog extends Dialog {

    public interface PeriodListener {
        void refreshListener(int iItem, String strItem);
    }

    private PeriodListener listener;

    public AddMenuWindowDialog(Context context, int theme, final List<String> items, String title) {
        super(context, theme);
        setContentView(R.layout.dialog_add_menu);
        ((TextView) findViewById(R.id.tvMenuTitle)).setText(title);
        ListView lvMenu = (ListView) findViewById(R.id.lvMenu);
        // The adapter shows items in order, so the tapped position indexes the same list that
        // supplies the reported text.
        lvMenu.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes before reporting, so the dialog is already gone when the listener runs.
                dismiss();
                listener.refreshListener(position, items.get(position));
            }
        });
        findViewById(R.id.btnMenuCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setListener(PeriodListener listener) {
        this.listener = listener;
    }
}
