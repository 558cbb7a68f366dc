/*
 * Supplies the two pages of the notifications pager, each a NotificationListFragment built for its
 * page index.
 */
package brirerio.com.peekeasy.notifications.adapters;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import brirerio.com.peekeasy.notifications.NotificationListFragment;

public class NotificationSectionsPagerAdapter extends FragmentPagerAdapter {

    public NotificationSectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Log.e("getItem ==>", "position: " + position);
        return NotificationListFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Fixed at two, so getItem only receives positions 0 and 1.
        return 2;
    }
}
