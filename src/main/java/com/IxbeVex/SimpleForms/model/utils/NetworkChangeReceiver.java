package com.IxbeVex.SimpleForms.model.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.IxbeVex.SimpleForms.App;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public NetworkChangeReceiver() {
        super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The application instance may not exist yet, and then the broadcast is ignored; otherwise
        // any network change rechecks test confirmation.
        App app = App.getInstance();
        if (app != null) {
            app.checkRequiredTestConfirmation();
        }
    }
}
