package com.IxbeVex.SimpleForms;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.Dialogs.TextSizeSelectorDialog;
import com.IxbeVex.SimpleForms.fragments.AnswersListFragment;
import com.IxbeVex.SimpleForms.model.DocumentScreen;
import com.IxbeVex.SimpleForms.model.Interview;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.ulils.adapters.customFragmentPagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen after login: tabs and titles, and its menu. */
public class MainScreenTest extends AppTestBase {


    private static ActivityController<SimpleFormsActivity> openMainScreen(Intent main) throws Exception {
        documentService();
        return Robolectric.buildActivity(SimpleFormsActivity.class, main).setup();
    }

    /** Tab titles as the tab strip in the action bar shows them. */
    private static String[] titles(SimpleFormsActivity activity) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.getSupportActionBar().getCustomView()).getChildAt(0);
        String[] result = new String[tabs.getChildCount()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((TextView) tabs.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
        return result;
    }

    @Test
    public void threeTabsWithUnsentCount() throws Exception {
        Intent main = nextStarted(loginAsUser());
        // a finished interview's document, not sent yet (the service's save of a finished interview)
        Interview interview = TemplateScreen.interviewButton(fillableOrder("order-classic-1").getId(), false, null);
        interview.setFinished(true);
        assertTrue(interview.saveDocument());
        SimpleFormsActivity activity = openMainScreen(main).get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        customFragmentPagerAdapter adapter = (customFragmentPagerAdapter) pager.getAdapter();
        assertEquals(3, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof DocumentsFragment);
        assertTrue(adapter.getItem(1) instanceof TemplateFragment);
        assertTrue(adapter.getItem(2) instanceof AnswersListFragment);
        assertEquals(1, pager.getCurrentItem());
        int unsent = DocumentScreen.getUnsendCount();
        assertTrue(unsent > 0);
        assertEquals("Unsent (" + unsent + ")|Projects|Answers", String.join("|", titles(activity)));
    }

    @Test
    public void menuTextSizeAndExit() throws Exception {
        ActivityController<SimpleFormsActivity> controller = openMainScreen(nextStarted(loginAsUser()));
        SimpleFormsActivity activity = controller.get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Version " + App.version, menu.findItem(R.id.txtVersion).getTitle().toString());
        assertTrue(menu.findItem(R.id.btnExit).isVisible());

        shadowOf(activity).clickMenuItem(R.id.btnTextSize);
        shadowOf(Looper.getMainLooper()).idle();
        TextSizeSelectorDialog dialog = (TextSizeSelectorDialog) activity.getSupportFragmentManager().findFragmentByTag("textSizeSelector");
        dialog.getView().findViewById(R.id.btnTextSize3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.style.SimpleForms3, App.getInstance().CurrentTheme);
        assertEquals(3, activity.getSharedPreferences(App.SETTINGS_STORAGE, 0).getInt("selectedTheme", 0));
        SimpleFormsActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals(R.style.SimpleForms3, recreated.CurrentAppTheme);

        shadowOf(recreated).clickMenuItem(R.id.btnExit);
        assertNull(App.getAuth());
        assertTrue(recreated.isFinishing());
        // the next start shows the login form again instead of going on to the main screen
        assertFalse(startApp().isFinishing());
    }
}
