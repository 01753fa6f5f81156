package com.IxbeVex.SimpleForms;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.UIAccount;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.server.Response;
import com.IxbeVex.SimpleForms.model.server.ServerManager;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support: the form server from stubs/, the app's start and waiting for its background work. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    public static final String USER = "interviewer@acme.example";
    public static final String PASSWORD = "Secret-123";

    @BeforeClass
    public static void startServer() {
        StubServer.ensureStarted();
    }

    @Before
    public void newProcess() throws Exception {
        ProcessReset.reset(false);
    }

    @After
    public void endProcess() throws Exception {
        ProcessReset.reset(true);
    }

    /** Runs the main looper until the condition holds, letting background tasks work meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The launcher activity, started as the launcher starts it. */
    public static LoginActivity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /** Types the credentials on the login screen and taps the login button. */
    public static void login(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.txtLogin)).setText(user);
        ((EditText) activity.findViewById(R.id.txtPass)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    /** The device is on Wi-Fi (the app downloads and uploads media only there unless set otherwise). */
    public static void wifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The first TextView under root (itself included) that shows exactly this text, or null. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** The activity that the given one started last, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The system kills the app behind the screen, then brings the screen back from the state it saved. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> restored(ActivityController<T> shown) {
        Bundle state = new Bundle();
        shown.pause().saveInstanceState(state).stop().destroy();
        return Robolectric.buildActivity((Class<T>) shown.get().getClass(), shown.getIntent()).setup(state);
    }

    /** Starts the app and logs in the server's user; returns the login screen, finished by then. */
    public static LoginActivity loginAsUser() throws Exception {
        return loginAsUser(USER);
    }

    /** The same, with the user's login typed as given. */
    public static LoginActivity loginAsUser(String typed) throws Exception {
        final LoginActivity activity = startApp();
        login(activity, typed, PASSWORD);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertNotNull(App.getAuth());
        return activity;
    }

    /**
     * The licence server refuses every order. The test begins behind that refusal: it takes the
     * order's entry from the server's list, marks it as one that may be filled, and hands it to the
     * app's own order loading (details, form, quotas, attachments).
     */
    public static Order fillableOrder(String orderId) {
        UIAccount account = App.getAuth();
        Response list = ServerManager.getInstance().getSendManager().send(ServerManager.getInstance()
                .getQueryMananger().getOrderList(account.getAddress(), account.getLogin(), account.getPassword()));
        for (Node node : list.getDataEntries()) {
            Element entry = (Element) node;
            if (orderId.equals(XmlMethods.getChildValue("OrderId", entry))) {
                XmlMethods.getChildElement("CanFill", entry).setTextContent("true");
                Order order = TemplateScreen.getTemplateFromServer(orderId, entry);
                assertNotNull(order);
                return order;
            }
        }
        throw new AssertionError("order not listed: " + orderId);
    }

    private static DocumentManagerService documentService;

    /**
     * Android would create DocumentManagerService and hand its binder to the activities that bind
     * it; under Robolectric the test does that. Called once per test before activities bind.
     */
    public static DocumentManagerService documentService() {
        if (documentService == null || documentService.getApplication() != RuntimeEnvironment.getApplication()) {
            documentService = Robolectric.buildService(DocumentManagerService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), DocumentManagerService.class),
                    documentService.onBind(new Intent()));
        }
        return documentService;
    }

    /** Delivers the service starts the app asked for to the DocumentManagerService, as Android would. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DocumentManagerService.class.getName().equals(intent.getComponent().getClassName()))
                documentService().onStartCommand(intent, 0, 1);
        }
    }
}
