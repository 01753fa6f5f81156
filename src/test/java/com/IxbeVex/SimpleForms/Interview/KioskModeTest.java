package com.IxbeVex.SimpleForms.Interview;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.AppTestBase;
import com.IxbeVex.SimpleForms.AsyncTasks.UpdateTemplatesTask;
import com.IxbeVex.SimpleForms.Dialogs.KioskModeExit;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.SimpleFormsActivity;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.db.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Kiosk mode: started from the order row with the order's password, left with it again. */
public class KioskModeTest extends AppTestBase {


    @Test
    public void kioskModeStartsAndExitsWithPassword() throws Exception {
        wifi();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent main = nextStarted(loginAsUser("Interviewer@Acme.example"));
        documentService();
        ActivityController<SimpleFormsActivity> screen = Robolectric.buildActivity(SimpleFormsActivity.class, main).setup();
        final SimpleFormsActivity activity = screen.get();
        // the order refresh the main screen starts after a login; the licence server refuses the orders
        final UpdateTemplatesTask refresh = UpdateTemplatesTask.getInstance(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return refresh.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        // behind the licence: the order may be filled, its files are downloaded; the user comes back to the list
        final Order order = fillableOrder("order-classic-1");
        ImageHelper.getImageHelper().runAttachmentsDownloader();
        screen.pause().resume();

        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        View button = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (((com.IxbeVex.SimpleForms.model.UIOrder) list.getItemAtPosition(i)).getId().equals(order.getId()))
                button = list.getChildAt(i).findViewById(R.id.btnKioskMode);
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment init = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("kioskInit");
        enter(init, "1234");
        assertEquals(View.VISIBLE, init.getView().findViewById(R.id.lblIncorrectPassword).getVisibility());
        assertEquals("", App.getApplicationSettings().getKioskModeOrderId());
        enter(init, "2580");
        assertEquals(order.getId(), App.getApplicationSettings().getKioskModeOrderId());
        Intent kioskIntent = nextStarted(activity);
        while (kioskIntent.getComponent() == null) // the main screen's permission request came first
            kioskIntent = nextStarted(activity);
        assertEquals(InterviewMainActivity.class.getName(), kioskIntent.getComponent().getClassName());

        ActivityController<InterviewMainActivity> controller = Robolectric.buildActivity(InterviewMainActivity.class, kioskIntent).create();
        runStartedServices();
        final InterviewMainActivity kiosk = controller.start().postCreate(null).resume().visible().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return kiosk.Interview != null && kiosk.QuestionItem != null;
            }
        });
        assertTrue(kiosk.Interview.isKioskMode());
        assertEquals(order.getId(), kiosk.Interview.getOrderId());

        // the app started anew meanwhile goes straight back to the kiosk order's account and main screen
        App.SetAuth(null);
        assertTrue(startApp().isFinishing());
        assertEquals(USER, App.getAuth().getLogin());

        // Back in kiosk mode asks for the password to leave it
        long now = SystemClock.uptimeMillis();
        kiosk.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        kiosk.dispatchKeyEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment exit = (DialogFragment) kiosk.getSupportFragmentManager().findFragmentByTag("InterviewExitDialog");
        assertTrue(exit instanceof KioskModeExit);
        enter(exit, "2580");
        assertEquals("", App.getApplicationSettings().getKioskModeOrderId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the interview closes 100 ms later
        assertTrue(kiosk.isFinishing());
    }

    /** Types the code into the dialog's four cells, as the cells hand the focus on, and taps Yes. */
    private static void enter(DialogFragment dialog, String code) {
        View root = dialog.getView();
        int[] cells = {R.id.txtCell1, R.id.txtCell2, R.id.txtCell3, R.id.txtCell4};
        for (int i = 3; i >= 0; i--) {
            EditText cell = (EditText) root.findViewById(cells[i]);
            cell.requestFocus();
            cell.setText("");
        }
        for (int i = 0; i < 4; i++) {
            EditText cell = (EditText) root.findViewById(cells[i]);
            cell.requestFocus();
            cell.setText(code.substring(i, i + 1));
        }
        assertTrue(root.findViewById(R.id.btnYes).isEnabled());
        root.findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
