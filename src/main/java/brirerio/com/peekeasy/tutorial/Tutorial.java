/*
 * Hosts the tutorial: a ViewPager2 fed by ScreenSlidePagerAdapter, a dots image that tracks the
 * current page, and skip and next controls. An intent extra marks whether the tutorial was opened
 * from the menu, which changes the skip label here and the close label in the pages. The public
 * methods that take a View step one page forward, jump to the last page, open MainActivity, or ask
 * whether to stop showing the tutorial and store the answer in the TUTORIAL_SHARED preferences.
 * Index 3 is treated as the last page throughout, matching the adapter's fixed count of four.
 */
package brirerio.com.peekeasy.tutorial;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import brirerio.com.peekeasy.MainActivity;
import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.SharePreferencesManagement;

public class Tutorial extends AppCompatActivity {
    private ScreenSlidePagerAdapter pagerAdapter;
    private ViewPager2 tutorialViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // Defaults to false, so a launch without the extra is treated as not coming from the menu.
        boolean isFromMenu = getIntent().getBooleanExtra("TUTORIAL_INTENT_KEY_IS_FROM_MENU", false);
        tutorialViewPager = (ViewPager2) findViewById(R.id.pager);
        ImageView dotsImage = (ImageView) findViewById(R.id.dotsImg);
        TextView btnSkip = (TextView) findViewById(R.id.btn_skip);
        TextView btnNext = (TextView) findViewById(R.id.btn_next);

        if(isFromMenu){
            btnSkip.setText(R.string.tutorial_btn_quit);
        }

        pagerAdapter = new ScreenSlidePagerAdapter(this, isFromMenu);
        tutorialViewPager.setAdapter(pagerAdapter);
        // Holds one dots drawable per page, looked up by the selected position in onPageSelected.
        List<Integer> dotImages = new ArrayList<>();
        dotImages.add(R.drawable.dots1);
        dotImages.add(R.drawable.dots2);
        dotImages.add(R.drawable.dots3);
        dotImages.add(R.drawable.dots4);

        tutorialViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                dotsImage.setImageResource(dotImages.get(position));
                // On page 3 the skip and next controls hide, leaving that page's own close button
                // and checkbox. They reappear when the user swipes back.
                if(position == 3){
                    btnSkip.setVisibility(View.INVISIBLE);
                    btnNext.setVisibility(View.INVISIBLE);
                }else{
                    btnSkip.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                }
                Log.e("Selected_Page", String.valueOf(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

    }

    /**
     * Advances one page; on page 3 it does nothing, so the index never passes 3.
     */
    public void goToPage(View view) {
        if (!isLastPage()) {
            tutorialViewPager.setCurrentItem(tutorialViewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Jumps straight to page 3 unless the pager is already there.
     */
    public void goToLastPage(View view) {
        if (!isLastPage()) {
            tutorialViewPager.setCurrentItem(3);
        }
    }

    /**
     * finish removes the tutorial from the back stack, so pressing back in MainActivity does not
     * return to it.
     */
    public void goToMain(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private boolean isLastPage() {
        return tutorialViewPager.getCurrentItem() == 3;
    }

    public void savePref(final View view) {
        // View.findViewById also matches the view itself, so this finds the checkbox when the
        // tapped view is the checkbox or contains it.
        final Button noShowAgainBtn = view.findViewById(R.id.no_show_again_btn);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.tutorial_chk_quest));
        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes stores true, which ScreenSlidePageFragment reads later to show the checked
                // icon.
                SharePreferencesManagement.setSharedValue("TUTORIAL_SHARED", "TUTORIAL_SHARED_KEY_SHOWN", true);
                noShowAgainBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.checkbox_on),null,null,null);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No stores false and resets the icon, keeping the flag and the icon in step after
                // either choice.
                SharePreferencesManagement.setSharedValue("TUTORIAL_SHARED", "TUTORIAL_SHARED_KEY_SHOWN", false);
                noShowAgainBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.checkbox),null,null,null);
            }
        });
        builder.create().show();
    }
}
