/*
 * Builds a two-page pager, asking PlaceholderFragment for one new fragment per position.
 */
package brirerio.com.peekeasy.subscriptions.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import brirerio.com.peekeasy.subscriptions.PlaceholderFragment;

/**
 * The two pages of SubscriptionStateActivity: 0 the subscription state, 1 the credit.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for a position whose fragment the manager does not
        // already hold.
        return PlaceholderFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // A fixed count of two means getItem receives only positions 0 and 1.
        return 2;
    }
}
