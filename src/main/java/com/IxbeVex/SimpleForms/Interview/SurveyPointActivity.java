/*
 * Screen for one survey point of an order, identified by intent extras. onCreate loads the order
 * for the title, records the current point and project in app settings, and builds a four-tab
 * ViewPager whose fragments share the same arguments. A resume action, arriving with the first
 * intent or a later one, starts InterviewMainActivity for a given document. Back handling depends
 * on the fragment back stack: when it is empty, Back key events are consumed, and onBackPressed
 * clears the recorded point.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.BaseActivity;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.fragments.AnswersListFragment;
import com.IxbeVex.SimpleForms.fragments.FragmentOrderFiles;
import com.IxbeVex.SimpleForms.fragments.OrderQuotasFragment;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class SurveyPointActivity extends BaseActivity {
    /**
     * Intent extra selecting an action; only ACTION_RESUME_INTERVIEW triggers anything in
     * CheckIntent.
     */
    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String ACTION_RESUME_INTERVIEW = "ACTION_RESUME_INTERVIEW";

    /**
     * Also used as the argument key handed to every tab fragment.
     */
    public static final String EXTRA_SURVEY_POINT_ID = "EXTRAS_SURVEY_POINT_ID";
    private String surveyPointId;
    private String orderId;
    private Order order;
    public static final String TAG = "SurveyPointActivity";

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so inflated views use it.
        CurrentAppTheme = App.getInstance().CurrentTheme;
        setTheme(CurrentAppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_survey_point);

        orderId = getIntent().getStringExtra("EXTRA_ORDER_ID");
        surveyPointId = getIntent().getStringExtra(EXTRA_SURVEY_POINT_ID);
        String mobOrderNumber;
        // The returned order is used straight away, so the orderId extra must resolve to an
        // existing order.
        order = TemplateScreen.GetOrder(orderId);
        mobOrderNumber = order.getOrderName();
        setCustomTitle(mobOrderNumber);
        // Cleared again by passing null for both ids in onBackPressed.
        App.getApplicationSettings().setSurveyPointProject(App.getAuth(), surveyPointId, orderId);

        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        // Three offscreen pages with four tabs keeps all pages alive, whichever tab is shown.
        pager.setOffscreenPageLimit(3);
        OrderScreenAdapter adapter = new OrderScreenAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setTabResId(R.layout.icon_tab_custom);
        tabs.setTabPaddingLeftRight(getResources().getDimensionPixelOffset(R.dimen.tab_padding_h));
        tabs.setViewPager(pager);

        // Checking on create handles a resume request carried by the launching intent.
        CheckIntent(getIntent());

        // Clearing the action means a later check of getIntent() no longer sees the resume request
        // and does not launch the interview again.
        getIntent().putExtra(EXTRA_ACTION, "");

    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // A new intent delivered to this existing instance goes through the same resume check.
        CheckIntent(newIntent);
    }

    private void CheckIntent(Intent intent) {
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (ACTION_RESUME_INTERVIEW.equals(action))
        {
            // The document id is passed through unchanged to InterviewMainActivity.
            String docId = intent.getStringExtra("EXTRA_DOCUMENT_ID");
            LogManager.trackButtonPress(this,"Resume interview", "OrderId: " + orderId + ", pointId: "
                    + surveyPointId);
            Intent int_intent = new Intent();
            int_intent.setClass(this, InterviewMainActivity.class);
            int_intent.putExtra("EXTRA_ORDER_ID", orderId);
            int_intent.putExtra("EXTRA_SURVEYPOINT_ID", surveyPointId);
            int_intent.putExtra("EXTRA_DOCUMENT_ID", docId);
            startActivity(int_intent);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // An empty back stack means Back leaves this screen, so the recorded point and project are
        // cleared first.
        if(fm.getBackStackEntryCount() <= 0) {
            App.getApplicationSettings().setSurveyPointProject(App.getAuth(), null, null);
            LogManager.trackButtonPress(this, "finishInterviewsSurveyPoint", "OrderId: " + order.getId() + ", pointId: " + surveyPointId);
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        // With an empty back stack, both the press and the release of Back are consumed and never
        // reach the default handling; with entries, keys dispatch normally.
        if(fm.getBackStackEntryCount() <= 0) {
            int action = event.getAction();

            if(action == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                }
            } else if (action == KeyEvent.ACTION_UP) {
                switch(event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public int getAuthActivityType() {
        // interviewer activity type
        return 1;
    }

    /**
     * Fragments are created once in the constructor. getCount comes from the titles array while
     * getItem indexes the four-element list, so the array must have no more than four entries.
     */
    private class OrderScreenAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        private String[] titles = getResources().getStringArray(R.array.survey_point_tab_titles);
        private List<Fragment> fragmentList;

        public OrderScreenAdapter(FragmentManager fm) {
            super(fm);
            fragmentList = new ArrayList<Fragment>();
            // One Bundle instance is shared by all four fragments.
            Bundle args = new Bundle();
            args.putString("EXTRA_ORDER_ID", orderId);
            args.putString(SurveyPointActivity.EXTRA_SURVEY_POINT_ID, surveyPointId);
            // Tells the tab fragments to hide their action buttons.
            args.putBoolean("SHOW_ACTION_BUTTONS", false);
            SurveyPointMapFragment sf1 = new SurveyPointMapFragment();
            sf1.setArguments(args);
            fragmentList.add(sf1);
            OrderQuotasFragment sf2 = new OrderQuotasFragment();
            sf2.setArguments(args);
            fragmentList.add(sf2);
            FragmentOrderFiles sf3 = new FragmentOrderFiles();
            sf3.setArguments(args);
            fragmentList.add(sf3);

            AnswersListFragment sf4 = new AnswersListFragment();
            sf4.setArguments(args);
            fragmentList.add(sf4);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getPageIconResId(int position) {
            // Returns 0 for every position.
            return 0;
        }
    }
}
