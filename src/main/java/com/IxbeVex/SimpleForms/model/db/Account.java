/*
 * ORMLite entity for the Accounts table, keyed by a string id, holding server name and address,
 * login, password and an optional pin code; through its methods only the pin can be changed after
 * construction.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Accounts")
public class Account {

	@DatabaseField(id=true)
    private String id;
	
	@DatabaseField
    private String serverName;
    
	@DatabaseField
    private String login;
    
	@DatabaseField
    private String password;
    
	@DatabaseField
    private String serverAddress;

    @DatabaseField
    private String pinCode;
	
	/**
	 * No-argument constructor that ORMLite uses to build rows read from the table.
	 */
	public Account()
    {
    }
	
	/**
	 * Leaves pinCode null; setPin fills it later.
	 */
	public Account(String id, String server, String login, String password, String serverAddress)
    {
		this.id = id;
        this.serverName = server;
        this.login = login;
        this.password = password;
        this.serverAddress = serverAddress;
    }

    public String getId() {
        return id;
    }
	
	public String getServerName() {
		return serverName;
	}

	public String getLogin() {
		return login;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getServerAddress() {
		return serverAddress;
	}

    public String getPin(){return pinCode;}
    public void setPin(String pinCode) {this.pinCode = pinCode; }

}
