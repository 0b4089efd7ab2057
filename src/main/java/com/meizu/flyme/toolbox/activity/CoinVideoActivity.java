package com.meizu.flyme.toolbox.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meizu.flyme.toolbox.R;

import app.dice.CoinFlipFragment;
import app.dice.DiceFragment;

/**
 * The random screen: the coin tab and the dice tab in a pager. It opens on the tab the intent's
 * selected_tab names (0 coin, 1 dice); without it, on the coin. The pager tells each page whether
 * the user sees it (setUserVisibleHint), which DiceFragment uses to listen for shakes.
 */
public class CoinVideoActivity extends FuncBaseActivity {
    @Override
    public String getClassName() {
        return CoinVideoActivity.class.getName();
    }

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        mPageName = "page_random";
        setContentView(R.layout.activity_random);
        setTitle(R.string.random);
        ViewPager pager = findViewById(R.id.random_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public int getCount() {
                return 2;
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new CoinFlipFragment() : new DiceFragment();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.random_coin : R.string.random_dice);
            }
        });
        ((TabLayout) findViewById(R.id.random_tabs)).setupWithViewPager(pager);
        pager.setCurrentItem(getIntent().getIntExtra("selected_tab", 0), false);
    }
}
