/*
 * Shows one goods item in two tabs, totals and photos: the item id from the launching intent goes
 * into shared Var state, the title is looked up by it, and a ViewPager and a TabLayout are linked
 * so swiping and tapping stay in step.
 */
package com.bralavia.marsagent;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Карточка товара (action CardGoods, extra goodsid): итоги и фото.
 */
public class CardGoods extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doc331_activity);
        Var.GoodsID = getIntent().getStringExtra("goodsid");
        setTitle(Var.dbHelper.TitleByID(Var.GoodsID));

        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Итоги"));
        tabLayout.addTab(tabLayout.newTab().setText("Фото"));
        final ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new CardGoods_PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount()));
        // Both listeners are needed: pager-to-tab alone would move the tab strip when swiping but
        // not the page when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }
}
