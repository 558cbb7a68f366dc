/*
 * Hosts the two notification pages in a ViewPager under a segmented button group. onCreateView
 * inflates the layout, finds both views and then calls initControllers, which installs the pager
 * adapter and a segment listener. Choosing a segment points the app-wide current list and adapter
 * at read (position 0) or to-read (position 1) notifications. The listener also sets that page's
 * seen flag and moves the pager to it.
 */
package brirerio.com.peekeasy.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.parse.ParseObject;

import java.util.ArrayList;

import brirerio.com.peekeasy.Application;
import brirerio.com.peekeasy.MainActivity;
import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.notifications.adapters.NotificationSectionsPagerAdapter;

public class NotificationCenterFragment extends Fragment {

    /**
     * TAG is static, so each instance built with an activity overwrites it for all instances. It
     * stays unset when only the empty constructor runs.
     */
    private static String TAG;
    Activity activity;
    Context context;
    public boolean postRefresh = false;
    private SegmentedButtonGroup segmentedButtonGroupnotofication;
    private ArrayList<ParseObject> notificatrionsArray;
    NotificationSectionsPagerAdapter notificatoinSectionsPagerAdapter;
    public ViewPager viewPager;
    private int notificationsType;

    /**
     * The system re-creates the fragment through this one, e.g. after a rotation.
     */
    public NotificationCenterFragment() {
    }

    /**
     * activity is set only here and is used just to name TAG.
     */
    public NotificationCenterFragment(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.TAG=activity.getClass().getCanonicalName();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context=getContext();
        View rootView = inflater.inflate(R.layout.fragment_notification_chronology, container, false);

        notificationsType=1;

        segmentedButtonGroupnotofication = rootView.findViewById(R.id.buttonGroup_notifications);
        viewPager = rootView.findViewById(R.id.view_pager_notifications);


        initControllers();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initControllers(){

        // Returns without wiring anything when the fragment is not attached, since
        // getChildFragmentManager needs a host.
        if (!isAdded())return;

        notificatoinSectionsPagerAdapter= new NotificationSectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(notificatoinSectionsPagerAdapter);

        segmentedButtonGroupnotofication.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {

                // The cast requires every page the adapter returns to be a
                // NotificationListFragment.
                NotificationListFragment currentNotificationFragment=(NotificationListFragment)notificatoinSectionsPagerAdapter.getItem(position);

                Log.e("onPositionChanged ==>", "position: "+ position);

                // Position 0 means read and 1 means to-read. Any other position skips the list,
                // adapter and flag changes and only moves the pager.
                if(position==0) {
                    Application.setCurrNotificationList(Application.getNotificationReadList());
                    Application.setCurrNotificationAdapter(Application.getNotificationReadAdapter());

                    currentNotificationFragment.setNotificatinState(true);
                }else if(position==1){
                    Application.setCurrNotificationList(Application.getNotificationToReadList());
                    Application.setCurrNotificationAdapter(Application.getNotificationToReadAdapter());

                    currentNotificationFragment.setNotificatinState(false);
                }
                // The pager moves after the app-wide list and adapter are switched, so a reload in
                // the shown page fills the new section.
                viewPager.setCurrentItem(position);
            }
        }); }
}
