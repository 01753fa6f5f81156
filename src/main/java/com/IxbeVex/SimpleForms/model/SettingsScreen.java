/*
 * Static helpers that move accounts between the UI model and the database, and that run server
 * calls for login checks and device initialisation. Database lookups catch and log every exception
 * and fall back to an empty list, null or false instead of throwing. sendDeviceInit parses the
 * server's init reply and copies server time, extended and device properties, and any internal
 * proxy into the application settings before returning the parsed model.
 */
package com.IxbeVex.SimpleForms.model;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.db.Account;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.parser.DeviceInitXmlParser;
import com.IxbeVex.SimpleForms.model.server.Query;
import com.IxbeVex.SimpleForms.model.server.Response;
import com.IxbeVex.SimpleForms.model.server.ServerManager;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class SettingsScreen {
	private static String TAG = "SF_SettingsScreen";

	/**
	 * A failed query is logged and yields an empty list.
	 */
	public static List<UIAccount> getAccounts(){
		List<Account> accounts = new ArrayList<Account>();
        try {            
            accounts = DatabaseHelperFactory.GetHelper().getAccountDAO().queryForAll();            
        } catch (Exception e) {
        	LogManager.e(TAG, "Error in getAccounts!", e);
        }
        List<UIAccount> resUIAccounts = new ArrayList<UIAccount>();
        for(Account acc : accounts){
        	resUIAccounts.add(convert(acc));
        }
		return resUIAccounts;
	}

	/**
	 * Builds a login query from the account's address, login and password, and returns the send
	 * result unchecked.
	 */
	public static Response checkAccount(UIAccount acc){
		Query q = ServerManager.getInstance().getQueryMananger().login(acc.getAddress(), acc.getLogin(), acc.getPassword());
		Response res = ServerManager.getInstance().getSendManager().send(q);
		return res;
	}

	public static Boolean checkAccountLocal(UIAccount a) {

		Account account = null;

		try {
			account = DatabaseHelperFactory.GetHelper().getAccountDAO().getAccountByLogin(a.getLogin(), a.getAddress());
		} catch (Exception e) {
			LogManager.e(TAG, "Error in getAccounts!", e);
		}

		// True only when a stored account for this login and address exists and both its password
		// and its server address equal the given ones; a failed lookup counts as no match.
		return (account != null && account.getPassword().equals(a.getPassword()) && account.getServerAddress().equals(a.getAddress()));
	}

	/** Поиск аккаунта для киоска по логину и по адресу сервера. */
	public static Account restoreKioskAccount(String login, String address) {
		try {
            return DatabaseHelperFactory.GetHelper().getAccountDAO().getAccountByLogin(login, address);
        } catch (Exception e) {
        	LogManager.e(TAG, "restore kiosk account", e);
        	return null;
        }
	}

	/** Поиск аккаунта по ПИНу. */
	public static Account getAccountByPin(String pin) {
		try {
			return DatabaseHelperFactory.GetHelper().getAccountDAO().getAccountByPin(pin);
		} catch (Exception e) {
			LogManager.e(TAG, "Error in getAccounts!", e);
			return null;
		}
	}
	
	/**
	 * @return Если аккаунт получилось добавить/обновить, возвращаем true. Занчение не зависит от того, был ли аккаунт уже в бд
	 */
	public static Boolean addOrUpdate(UIAccount account){
		Account dbAccount = null;
		try {
			dbAccount = DatabaseHelperFactory.GetHelper().getAccountDAO().getAccountByLogin(account.getLogin(), account.getAddress());
		} catch (Exception e) {
        	LogManager.e(TAG, "Error in getAccounts!", e);
        }
		// Reusing the stored id and clearing the new flag makes the save target the existing row;
		// if the lookup fails, the account is saved as given.
		if(dbAccount != null){
			account.setNew(false);
			account.setId(dbAccount.getId());
		}
		return saveAccount(account);
	}

	public static Boolean saveAccount(UIAccount account){
		return saveAccount(convert(account));
	}
	
	public static Boolean saveAccount(Account acc){
		try{
			// Any exception is logged and reported as false.
			DatabaseHelperFactory.GetHelper().getAccountDAO().createOrUpdate(acc);		
		} catch (Exception e) {
			LogManager.e(TAG, "Error in saveAccount!", e);
			return false;
		}
		return true;	
	}
	
	public static UIAccount convert(Account account){
		UIAccount resAccount = new UIAccount(account.getId(), account.getServerName(), account.getLogin(), account.getPassword(), account.getServerAddress());
		// Accounts read from the database are marked as not new.
		resAccount.setNew(false);
		return resAccount;		
	}

	public static Account convert(UIAccount uiA){
		return new Account(uiA.getId(), uiA.getName(), uiA.getLogin(), uiA.getPassword(), uiA.getAddress());		
	}

    public static DeviceInitModel sendDeviceInit(String deviceId, String deviceName){
        Query q = ServerManager.getInstance().getQueryMananger().deviceInit(deviceId, deviceName);
        Response res = ServerManager.getInstance().getSendManager().send(q);

        DeviceInitModel init = null;
		ProxySettings proxySettings = null;
        // Null is returned when there is no response, when the response carries an exception, or
        // when it has no data entries; only the first entry is parsed.
        if(res != null && res.getException() == null && !res.getDataEntries().isEmpty()){
            Element xmlInit = (Element) res.getDataEntries().get(0);
            init = new DeviceInitXmlParser().parse(xmlInit, null);
			if (init.getServerDataTime() != null)
				DateControl.SetServerTime(init.getServerDataTime());
			String extendedProperties = XmlMethods.getChildValue("ExtendedProperties", xmlInit);
			if (extendedProperties != null)
				App.getApplicationSettings().setExtendedProperties(extendedProperties);
			// The raw device properties are stored even when empty, but parsed only when they are
			// neither empty nor an empty JSON object.
			String deviceProperties = XmlMethods.getChildValue("DeviceProperties", xmlInit);
			if (deviceProperties != null) {
				App.getApplicationSettings().setDeviceProperties(deviceProperties);
				if (!deviceProperties.isEmpty() && !deviceProperties.equals("{}")) {
					Gson gson = new Gson();
					ServerDeviceProperties devProps = gson.fromJson(deviceProperties, ServerDeviceProperties.class);
					// Proxy handling runs only when InternalProxy is present: a non-empty value is
					// parsed, while an empty one leaves proxySettings null, and that null is
					// passed to setInternalProxy.
					if (devProps.InternalProxy != null) {
						try {
							if (!devProps.InternalProxy.isEmpty())
							{
								 proxySettings = ProxySettings.parse(devProps.InternalProxy);

							}
							App.getApplicationSettings().setInternalProxy(proxySettings);
						} catch (Throwable throwable) {
							// Any failure while parsing or applying the proxy is logged at debug
							// level and does not stop the init model from being returned.
							LogManager.d(TAG, "Apply proxy from server", throwable);
						}
					}
				}
			}
        }
        return init;
    }
}
