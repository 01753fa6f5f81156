/*
 * Builds a Query for each server function the app calls, filling a fresh argument map per call
 * with the keys that function expects. Most calls carry the username and password, and several add
 * the device's MAC signature from App. The server address is passed through unchanged. Only
 * getFormNumbers attaches XML, and the static getQueryForServerTime picks its own server from the
 * current login state.
 */
package com.IxbeVex.SimpleForms.model.server;

import android.os.Build;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.UIAccount;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QueryMananger {
    private static final String TAG = "SF_" + QueryMananger.class.getSimpleName();

    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_ORDER_ID = "id";
    private static final String PARAM_MAC = "mac";
    private static final String TYPE = "type";
    private static final String DEVICE_ID = "deviceId";

    public QueryMananger() {
    }

    public Query login(String serverId, String username, String password) {
        Map<String, String> args = new HashMap<String, String>();
        args.put(PARAM_USERNAME, username);
        args.put(PARAM_PASSWORD, password);
        args.put(PARAM_MAC, App.getMacSignature());

        // On a NOOK device the type is just "nook"; otherwise it takes the form "app v<app
        // version> || android v<OS release>", built from App.version and the OS release.
        String type = App.isNOOK ?
                "nook"
                : String.format("app v%s || android v%s", App.version, Build.VERSION.RELEASE);

        args.put(TYPE, type);

        return new Query(serverId, "Login", args);
    }

    public Query deviceInit(String serverId, String deviceId) {
        Map<String, String> args = new HashMap<String, String>();
        args.put(DEVICE_ID, deviceId);

        return new Query(serverId, "DeviceInit", args);
    }

    public Query getOrderList(String serverId, String username, String password) {
        Map<String, String> args = new HashMap<String, String>();
        args.put(PARAM_USERNAME, username);
        args.put(PARAM_PASSWORD, password);
        args.put(PARAM_MAC, App.getMacSignature());

        return new Query(serverId, "GetOrderList", args);
    }

    public Query getOrder(String serverId, String username, String password, String idOrder) {
        Map<String, String> args = new HashMap<String, String>();
        args.put(PARAM_USERNAME, username);
        args.put(PARAM_PASSWORD, password);
        args.put(PARAM_ORDER_ID, idOrder);
        args.put(PARAM_MAC, App.getMacSignature());

        return new Query(serverId, "GetOrder", args);
    }

    public Query getQuotas(String serverId, String username, String password, String idOrder) {
        Map<String, String> args = new HashMap<String, String>();
        args.put(PARAM_USERNAME, username);
        args.put(PARAM_PASSWORD, password);
        args.put(PARAM_ORDER_ID, idOrder);
        args.put(PARAM_MAC, App.getMacSignature());
        // GetQuotas is the only request here that also sends the application key, under "appId".
        args.put("appId", App.getApplicationKey());

        return new Query(serverId, "GetQuotas", args);
    }

    /**
     * The demo template call sends no arguments, not even credentials.
     */
    public Query getDemoTemplate(String serverId) {
        Map<String, String> args = new HashMap<String, String>();

        return new Query(serverId, "GetDemoTemplate", args);
    }

    /**
     * No MAC signature is sent here, and the form ids travel as XML rather than as map entries.
     */
    public Query getFormNumbers(String serverId, String username, String password, List<String> idForms) {
        Map<String, String> args = new HashMap<String, String>();
        args.put(PARAM_USERNAME, username);
        args.put(PARAM_PASSWORD, password);

        Query query = new Query(serverId, "GetFormNumbers", args);

        try {
            // A throwaway Document exists only to own the new elements. For ids a and b the result
            // is <Forms><Id>a</Id><Id>b</Id></Forms>, and an empty list gives an empty Forms
            // element.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.newDocument();
            Element forms = doc.createElement("Forms");

            for (String id : idForms) {
                Element idNode = doc.createElement("Id");
                idNode.setTextContent(id);
                forms.appendChild(idNode);
            }

            query.XmlArguments.add(forms);

        } catch (ParserConfigurationException ex) {
            LogManager.e(TAG, "fails getFormNumbers forms id list to xml", ex);
        }

        return query;
    }

    public Query SetOrderWasTested(String serverId, String username, String password, String idOrder, Integer count) {
        Map<String, String> args = new HashMap<String, String>();
        args.put(PARAM_USERNAME, username);
        args.put(PARAM_PASSWORD, password);
        // The keys here are lowercase "orderid" and "formscount", not the "id" key used by the
        // other order calls.
        args.put("orderid", idOrder);
        // String.valueOf receives the Integer as an Object, so a null count is sent as the text
        // "null" instead of throwing.
        args.put("formscount", String.valueOf(count));

        return new Query(serverId, "SetOrderWasTested", args);
    }

    public static Query getQueryForServerTime() {
        UIAccount account = App.getAuth();
        String server = "";
        // The logged-in account's address takes priority; without an account, the last server from
        // application settings is used.
        if (account != null)
            server = account.getAddress();
        else server = App.getApplicationSettings().getLastServer();

        Query query = new Query(server,
                "GetServerDateTime",
                new HashMap<String, String>());

        return query;
    }
}
