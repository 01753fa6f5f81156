/*
 * Holds the device-properties JSON that SettingsScreen.sendDeviceInit reads with Gson; field names
 * must match the JSON keys exactly.
 */
package com.IxbeVex.SimpleForms.model;

import java.util.List;

public class ServerDeviceProperties {
    /**
     * Прокся
     */
    public String InternalProxy;
    /**
     * Серверные команды
     */
    public List<Command> Commands;
    /**
     * Серверная самопроверка
     */
    public String SelfTestCommand;

    public class Command {
        public String Id;
        public String RepeatSendAudioIds;
        public String RepeatSendAudioOrderIds;
    }
}
