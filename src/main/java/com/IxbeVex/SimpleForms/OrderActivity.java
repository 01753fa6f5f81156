/*
 * Shows one order's details as three swipeable tabs: quotas, files and answers. onCreate reads the
 * order id and an action-button flag from the launching intent, titles the screen with the name of
 * the order looked up by that id, then attaches a pager whose adapter builds the three fragments
 * from one shared argument bundle. startWithOrderId writes the same two extras that onCreate
 * reads. The tab strip is bound last, once the pager has its adapter.
 */
package com.IxbeVex.SimpleForms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.IxbeVex.SimpleForms.fragments.AnswersListFragment;
import com.IxbeVex.SimpleForms.fragments.FragmentOrderFiles;
import com.IxbeVex.SimpleForms.fragments.OrderQuotasFragment;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends BaseActivity
{
    public static final String SHOW_ACTION_BUTTONS = "SHOW_ACTION_BUTTONS";

    private String orderId;
    private boolean showActionButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout picks it up.
        CurrentAppTheme = App.getInstance().CurrentTheme;
        setTheme(CurrentAppTheme);
        super.onCreate(savedInstanceState);
        orderId = getIntent().getStringExtra("EXTRA_ORDER_ID");
        // Defaults to true when the caller did not pass the flag.
        showActionButtons = getIntent().getBooleanExtra(SHOW_ACTION_BUTTONS, true);
        setContentView(R.layout.activity_order_details);
        setCustomTitle(TemplateScreen.GetOrder(orderId).getOrderName());

        ViewPager hViewPager = findViewById(R.id.viewPager);

        // With only three pages, a limit of three keeps every fragment alive while swiping instead
        // of rebuilding it.
        hViewPager.setOffscreenPageLimit(3);

        hViewPager.setAdapter(new OrderScreenAdapter(getSupportFragmentManager()));

        PagerSlidingTabStrip mTabstrip = findViewById(R.id.tabs);
        mTabstrip.setTabResId(R.layout.icon_tab_custom);
        mTabstrip.setTabPaddingLeftRight(getResources().getDimensionPixelOffset(R.dimen.tab_padding_h));
        // The pager must already have its adapter here, since the strip builds its tabs from the
        // adapter's titles.
        mTabstrip.setViewPager(hViewPager);
    }

    /**
     * The extra keys here must match those read in onCreate.
     */
    public static void startWithOrderId(Context context, String orderId, boolean showActionButtons) {
        Intent intent = new Intent(context, OrderActivity.class);
        intent.putExtra("EXTRA_ORDER_ID", orderId);
        intent.putExtra(SHOW_ACTION_BUTTONS, showActionButtons);
        context.startActivity(intent);
    }

    @Override
    public int getAuthActivityType() {
        return 1;
    }

    /**
     * Holds the three fragments in a fixed order and pairs each with a title from the
     * order_tab_titles array by position.
     */
    private class OrderScreenAdapter extends FragmentPagerAdapter
            implements PagerSlidingTabStrip.IconTabProvider
    {
        private List<Fragment> fragmentList;
        private String[] titles;

        public OrderScreenAdapter(FragmentManager fm)
        {
            super(fm);
            fragmentList = new ArrayList<>();
            titles = getResources().getStringArray(R.array.order_tab_titles);

            // Every fragment receives this same bundle, so all of them see the same order id and
            // flag.
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_ORDER_ID", orderId);
            bundle.putBoolean(SHOW_ACTION_BUTTONS, showActionButtons);

            OrderQuotasFragment quotasFragment = new OrderQuotasFragment();
            quotasFragment.setArguments(bundle);
            fragmentList.add(quotasFragment);

            FragmentOrderFiles photoSelectionFragment = new FragmentOrderFiles();
            photoSelectionFragment.setArguments(bundle);
            fragmentList.add(photoSelectionFragment);

            AnswersListFragment answersListFragment = new AnswersListFragment();
            answersListFragment.setArguments(bundle);
            fragmentList.add(answersListFragment);
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragmentList.get(position);
        }

        @Override
        public int getCount()
        {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles[position];
        }

        @Override
        public int getPageIconResId(int position)
        {
            // Returns 0 for every position, so no tab is given an icon resource id.
            return 0;
        }
    }
}
