package com.bralavia.marsagent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class Doc331_PagerAdapter extends FragmentPagerAdapter {
    /**
     * This must match the cases in getItem, which are 0 and 1. Any other position returns null.
     */
    int numberOfTabs;
    /**
     * This stays null until getItem(0) runs, and LoadHeader needs it.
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

    public void LoadHeader()
    {
        this.tab1.LoadDocHeader(this.tab1.rootView);
    }

    @Override
    public int getCount() {
        return numberOfTabs;
    }
}
