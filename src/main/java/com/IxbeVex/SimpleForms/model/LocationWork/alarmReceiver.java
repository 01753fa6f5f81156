/*
 * Receives alarm broadcasts and starts a service chosen by the intent's action: the
 * location-detect action starts LocationServices, and the advanced-control action starts
 * DocumentManagerService with an ACTION extra. Other actions are logged the same way but start
 * nothing.
 */
package com.IxbeVex.SimpleForms.model.LocationWork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.IxbeVex.SimpleForms.DocumentManagerService;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

public class alarmReceiver extends BroadcastReceiver {

    /**
     * LocationHelper writes this same string literally on the alarm intent, so both must change
     * together.
     */
    public static final String ACTION_START_LOCATION_DETECT = "com.IxbeVex.SimpleForms.ACTION_START_LOCATION_DETECT";
    public static final String ACTION_SEND_ADVANCED_CONTROL = "com.IxbeVex.SimpleForms.ACTION_SEND_ADVANCED_CONTROL";
    @Override
    public void onReceive(Context context, Intent intent) {
        LogManager.d("alarmReceiver","start service");
        if(ACTION_START_LOCATION_DETECT.equals(intent.getAction())) {
            context.startService(new Intent(context,LocationServices.class));
        }
        else if(ACTION_SEND_ADVANCED_CONTROL.equals(intent.getAction())){
            Intent controlIntent = new Intent(context, DocumentManagerService.class);
            controlIntent.putExtra("ACTION", DocumentManagerService.SEND_ADVANCED_CONTROL);
            context.startService(controlIntent);
        }
    }
}
