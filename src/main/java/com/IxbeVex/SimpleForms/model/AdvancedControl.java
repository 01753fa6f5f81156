package com.IxbeVex.SimpleForms.model;

import com.IxbeVex.SimpleForms.model.db.AControl;
import com.google.gson.Gson;

/**
 * Advanced control event states (sent as EventType) and the text form of the pending AControl that
 * AppSettings keeps.
 */
public class AdvancedControl {
    public static final int STATE_START_WORK = 1;
    public static final int STATE_REJECT = 2;
    public static final int STATE_END_WORK = 3;
    /**
     * Only counted on the device and sent as the RejectCount of the next event.
     */
    public static final int STATE_REJECT_INC = 4;

    public static AControl fromString(String value) {
        return new Gson().fromJson(value, AControl.class);
    }

    public static String SerializeToString(AControl control) {
        return new Gson().toJson(control);
    }
}
