package com.bralavia.marsagent;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class Doc331_PagerAdapter extends FragmentPagerAdapter {
    /**
     * This must match the cases in getItem, which are 0 and 1. Any other position returns null.
     */
    int numberOfTabs;
    /**
     * Set when the pager builds or restores the header page; LoadHeader needs it.
     */
    Doc331_Fragment_Title tab1;
    public Doc331_PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.numberOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                this.tab1 = new Doc331_Fragment_Title();
                return this.tab1;
            case 1:
                Doc331_Fragment_Goods tab2 = new Doc331_Fragment_Goods();
                return tab2;
            default:
                return null;
        }
    }

    // A header page that the framework restores (after a rotation) comes through here, not getItem.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (position == 0) this.tab1 = (Doc331_Fragment_Title) item;
        return item;
    }

    public void LoadHeader()
    {
        this.tab1.LoadDocHeader(this.tab1.rootView);
    }

    @Override
    public int getCount() {
        return numberOfTabs;
    }
}
