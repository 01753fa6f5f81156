package com.IxbeVex.SimpleForms;

import android.content.Intent;

import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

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
}
