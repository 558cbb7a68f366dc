/*
 * Hosts the subscription and credit state pages in a ViewPager backed by SectionsPagerAdapter and
 * switches pages from a segmented button group.
 */
package brirerio.com.peekeasy.subscriptions;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;

import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.subscriptions.adapters.SectionsPagerAdapter;

public class SubscriptionStateActivity extends AppCompatActivity {

    private SegmentedButtonGroup segmentedButtonGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_state);


        segmentedButtonGroup = findViewById(R.id.buttonGroup_roundSelectedButton);


        final SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        final ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);

        // Each segment's position is used directly as the pager page index.
        segmentedButtonGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int buttonSelectedPosition) {

                viewPager.setCurrentItem(buttonSelectedPosition);
            }
        });


    }




    /**
     * Layout click handler that closes the screen.
     */
    public void goBack(View view){
        finish();
    }


}
