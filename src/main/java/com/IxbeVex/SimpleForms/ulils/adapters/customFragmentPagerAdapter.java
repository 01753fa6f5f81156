/*
 * Feeds a ViewPager a fixed list of three fragments created once in the constructor: documents,
 * templates and answers. Tab titles come from the array passed in. The icon resource for every tab
 * is 0.
 */
package com.IxbeVex.SimpleForms.ulils.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.IxbeVex.SimpleForms.DocumentsFragment;
import com.IxbeVex.SimpleForms.TemplateFragment;
import com.IxbeVex.SimpleForms.fragments.AnswersListFragment;
import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class customFragmentPagerAdapter extends FragmentStatePagerAdapter
			implements PagerSlidingTabStrip.IconTabProvider {

  public List<Fragment> mFragments;
  private String[] title;

  public customFragmentPagerAdapter(FragmentManager fragmentManager, String[] title) {
    super(fragmentManager);
    mFragments = new ArrayList<>();
    mFragments.add(new DocumentsFragment());
    mFragments.add(new TemplateFragment());
    mFragments.add(new AnswersListFragment());
    this.title = title;
  }

  @Override
  public int getCount() {
    return mFragments.size();
  }

  @Override
  public Fragment getItem(int position) {
    return mFragments.get(position);
  }

  @Override
  public int getItemPosition(Object object) {
    // Fragments still in the list keep their index, and any other fragment gets -2, PagerAdapter's
    // POSITION_NONE, so the pager removes it when data changes.
    int index = mFragments.indexOf(object);
    return index == -1 ? -2 : index;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // The title array needs at least as many entries as getCount, three here.
    return title[position];
  }

  @Override
  public int getPageIconResId(int position) {
    return 0;
  }

}
