/*
 * Holds an account's fields for display, built either from a stored Account or from user input
 * through constructAccount, and flags whether the entry is new.
 */
package com.IxbeVex.SimpleForms.model;

import com.IxbeVex.SimpleForms.model.db.Account;

import java.util.UUID;

public class UIAccount {
    private String Id;
    private String Name;
    private String Login;
    private String Password;
    private String Address;

    /**
     * Starts as true. Only the Account-based constructor or setNew can change it, and the
     * five-argument constructor leaves it true.
     */
    private boolean New = true;

    public UIAccount(Account account, boolean isNew) {
        Id = account.getId();
        // The display name is copied from the login.
        Name = account.getLogin();
        Login = account.getLogin();
        Password = account.getPassword();
        Address = account.getServerAddress();

        New = isNew;
    }

    public UIAccount(String id, String name, String login, String password, String serverAddress) {
        Id = id;
        Name = name;
        Login = login;
        Password = password;
        Address = serverAddress;
    }

    /**
     * Returns null unless all four strings are non-empty; otherwise the account gets a fresh
     * random UUID as its id. Example: an empty password gives null.
     */
    public static UIAccount constructAccount(String name, String login, String password, String serverAddress) {
        if (name.length () > 0 && login.length () > 0 && password.length () > 0 && serverAddress.length() > 0) {
            return new UIAccount (UUID.randomUUID ().toString(), name, login, password, serverAddress);
        } else {
            return null;
        }
    }

    public void setId(String id) {
        Id = id;
    }

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public String getLogin() {
        return Login;
    }

    public String getPassword() {
        return Password;
    }

    public String getAddress() {
        return Address;
    }

    public boolean isNew() {
        return New;
    }

    public void setNew(boolean aNew) {
        New = aNew;
    }
}
