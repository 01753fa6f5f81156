/*
 * Holds a proxy address, port and credentials and converts them to and from a semicolon-separated
 * string and an Android Bundle; toString writes the same four-field form that parse reads,
 * escaping semicolons inside fields as \;.
 */
package com.IxbeVex.SimpleForms.model;

import android.os.Bundle;

public class ProxySettings {
    public String address;
    public int port;
    public String login;
    public String password;

    public ProxySettings(String address, int port) {
        this(address, port, "", "");
    }

    public ProxySettings(String address, int port, String login, String password) {
        this.address = address;
        this.port = port;
        this.login = login;
        this.password = password;
    }

    public static ProxySettings parse(String serial) throws Exception {
        // Splits only on semicolons not preceded by a backslash, and the limit of -1 keeps
        // trailing empty fields so that an empty password still gives four parts; for example
        // "a\;b;8080;u;p" gives address "a;b" and port 8080.
        String[] parts = serial.split("(?<!\\\\);", -1);
        String addrress = parts[0] == null ? "" : parts[0].replace("\\;", ";");
        int port;
        try {
            port = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            // A port field that is not a number, such as an empty one, falls back to 80.
            port = 80;
        }
        String login = parts[2] == null ? "" : parts[2].replace("\\;", ";");
        String pass = parts[3] == null ? "" : parts[3].replace("\\;", ";");
        return new ProxySettings(addrress, port, login, pass);
    }

    public ProxySettings(Bundle state){
        // With a null bundle the fields keep Java defaults, null strings and port 0.
        if(state != null){
            address = state.getString("ADDRESS", "");
            port = state.getInt("PORT", 80);
            login = state.getString("LOGIN", "");
            password = state.getString("PASSWORD", "");
        }
    }

    public Bundle getBundle(){
        Bundle state = new Bundle();
        state.putString("ADDRESS", address);
        state.putInt("PORT", port);
        state.putString("LOGIN",login);
        state.putString("PASSWORD", password);
        return state;
    }

    @Override
    public String toString(){
        StringBuilder res = new StringBuilder();
        res.append((address == null ? "" : address).replace(";","\\;")).append(";").append(port).append(";");
        res.append((login == null ? "" : login).replace(";","\\;")).append(";").append((password == null ? "" : password).replace(";","\\;"));
        return res.toString();
    }
}
