/*
 * Carries device registration data: identity, lock state and message, and a server/current time
 * pair. The eight-argument constructor fills everything except the demo template id, its companion
 * value and the device number, which stay null until their setters run; the no-argument
 * constructor leaves every field null. Only those three fields can change after construction.
 */
package com.IxbeVex.SimpleForms.model;

import java.util.Date;

public class DeviceInitModel {

    private String Id;
    private String DeviceId;
    private String DeviceName;
    private String DeviceCode;
    /**
     * Boxed, so it may be null when the no-argument constructor was used or null was passed;
     * unboxing it then throws.
     */
    private Boolean DeviceLocked;
    private String DeviceMessage;
    private Date ServerDataTime;
    private Date CurrentDataTime;
    private String DemoTemplateId;
    private String DemoTemplateDT;
    private String DeviceNumber;

    public DeviceInitModel() {
    }

    /**
     * Leaves DemoTemplateId, DemoTemplateDT and DeviceNumber null.
     */
    public DeviceInitModel(String id, String deviceId, String deviceName, String deviceCode, Boolean deviceLocked, String deviceMessage, Date serverDataTime, Date currentDataTime) {
        Id = id;
        DeviceId = deviceId;
        DeviceName = deviceName;
        DeviceCode = deviceCode;
        DeviceLocked = deviceLocked;
        DeviceMessage = deviceMessage;
        ServerDataTime = serverDataTime;
        CurrentDataTime = currentDataTime;
    }

    public String getId() {
        return Id;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public String getDeviceCode() {
        return DeviceCode;
    }

    public Boolean getDeviceLocked() {
        return DeviceLocked;
    }

    public String getDeviceMessage() {
        return DeviceMessage;
    }

    public Date getServerDataTime() {
        return ServerDataTime;
    }

    public Date getCurrentDataTime() {
        return CurrentDataTime;
    }

    public String getDemoTemplateId() {
        return DemoTemplateId;
    }

    public void setDemoTemplateId(String demoTemplateId) {
        DemoTemplateId = demoTemplateId;
    }

    public String getDemoTemplateDT() {
        return DemoTemplateDT;
    }

    public void setDemoTemplateDT(String demoTemplateDT) {
        DemoTemplateDT = demoTemplateDT;
    }

    public String getDeviceNumber() {
        return DeviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        DeviceNumber = deviceNumber;
    }

}
