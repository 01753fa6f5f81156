package com.IxbeVex.SimpleForms.model.utils.Log;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Shows the lines of the connection test log, one list row per line.
 */
public class NetworkInfoDialog extends Dialog {

    public NetworkInfoDialog(Context context, List<String> log) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, log));
        setContentView(listView);
        setCanceledOnTouchOutside(true);
    }
}
