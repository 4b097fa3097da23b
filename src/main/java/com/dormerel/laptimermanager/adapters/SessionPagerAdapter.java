package com.dormerel.laptimermanager.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.dormerel.laptimermanager.fragments.FirmwareFragment;
import com.dormerel.laptimermanager.fragments.LapTimerConfigFragment;
import com.dormerel.laptimermanager.fragments.OptionsFragment;

/**
 * Pager adapter providing the lap timer config, firmware and options pages.
 */
public class SessionPagerAdapter extends FragmentPagerAdapter {
    public SessionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Positions 0 to 2 map to the config, firmware and options pages; any other position returns
     * null.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new LapTimerConfigFragment();
                break;
            case 1:
                fragment = new FirmwareFragment();
                break;
            case 2:
                fragment = new OptionsFragment();
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // This must match the number of cases in getItem(), or the pager asks for a page that comes back
        // null.
        return 3; // number of options
    }
}
