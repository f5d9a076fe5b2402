/*
 * Supplies the goods card tabs: position 0 builds the summary fragment and position 1 the photo
 * fragment. The tab count comes from the constructor, and tab1 keeps the last summary fragment
 * built.
 */
package com.bralavia.marsagent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class CardGoods_PagerAdapter extends FragmentPagerAdapter {
    int numberOfTabs;
    CardGoods_Fragment_Total tab1;

    public CardGoods_PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.numberOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                tab1 = new CardGoods_Fragment_Total();
                return tab1;
            case 1:
                CardGoods_Fragment_Foto tab2 = new CardGoods_Fragment_Foto();
                return tab2;
            default:
                // Positions past 1 yield null, so the count given should not exceed 2.
                return null;
        }
    }

    @Override
    public int getCount() {
        return numberOfTabs;
    }

    public void LoadHeader(){
    }

}
