package com.IxbeVex.SimpleForms;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.model.db.Account;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {


    @Test
    public void goodCredentialsOpenMainScreen() throws Exception {
        final LoginActivity activity = startApp();
        login(activity, USER, PASSWORD);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        Intent next = nextStarted(activity);
        assertEquals(SimpleFormsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(USER, App.getAuth().getLogin());
        assertEquals(1, DatabaseHelperFactory.GetHelper().getAccountDAO().queryForAll().size());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity activity = startApp();
        assertEquals(activity.getString(R.string.wrong_password), failedLogin(activity, USER, "Wrong-123"));
        assertNull(App.getAuth());
        for (Account account : DatabaseHelperFactory.GetHelper().getAccountDAO().queryForAll())
            assertNotEquals("Wrong-123", account.getPassword());
    }

    /** Without a network the account stored by an earlier online login still logs in; an unknown one doesn't. */
    @Test
    public void serverDownChecksStoredAccount() throws Exception {
        loginAsUser();
        App.SetAuth(null); // the app started anew
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        LoginActivity activity = startApp();
        assertEquals(activity.getString(R.string.wrong_password_noconnection), failedLogin(activity, "other@acme.example", PASSWORD));
        assertNull(App.getAuth());

        activity = startApp();
        login(activity, USER, PASSWORD);
        final LoginActivity offline = activity;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return offline.isFinishing();
            }
        });
        assertEquals(SimpleFormsActivity.class.getName(), nextStarted(offline).getComponent().getClassName());
        assertEquals(USER, App.getAuth().getLogin());
    }

    /** Logs in with credentials the app refuses; returns the error message shown. */
    private static String failedLogin(LoginActivity activity, String user, String password) throws Exception {
        final TextView error = (TextView) activity.findViewById(R.id.errorTextView);
        login(activity, user, password);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(false, activity.isFinishing());
        return error.getText().toString();
    }
}
