/*
 * Supplies the tutorial's ViewPager2 with four ScreenSlidePageFragment pages. Each page is built
 * from the same position in the tutorial_titles and tutorial_texts string arrays and in the list
 * of drawables p1 to p4.
 */
package brirerio.com.peekeasy.tutorial;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import brirerio.com.peekeasy.R;

public class ScreenSlidePagerAdapter extends FragmentStateAdapter {

    private String[] tutorialTitles;
    private String[] tutorialTexts;
    private List<Integer> tutorialImages;
    private boolean mIsFromMenu;


    /**
     * Both string arrays need at least four entries, since createFragment indexes them with every
     * position from 0 to 3.
     */
    public ScreenSlidePagerAdapter(FragmentActivity fm, boolean isFromMenu) {
        super(fm);
        mIsFromMenu = isFromMenu;
        tutorialTitles = fm.getResources().getStringArray(R.array.tutorial_titles);
        tutorialTexts = fm.getResources().getStringArray(R.array.tutorial_texts);
        tutorialImages = new ArrayList<>();
        tutorialImages.add(R.drawable.p1);
        tutorialImages.add(R.drawable.p2);
        tutorialImages.add(R.drawable.p3);
        tutorialImages.add(R.drawable.p4);
    }

    @Override
    public Fragment createFragment(int position) {

        ScreenSlidePageFragment myFragment = new ScreenSlidePageFragment();
        // Position 0 gets p1 with the first title and text; position 3 also becomes the page index
        // that shows the close controls.
        myFragment.setElemnts(position, tutorialImages.get(position), tutorialTitles[position], tutorialTexts[position], mIsFromMenu);
        return myFragment;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        // Fixed at four to match the four images; Tutorial likewise treats index 3 as the last
        // page.
        return 4;
    }
}
