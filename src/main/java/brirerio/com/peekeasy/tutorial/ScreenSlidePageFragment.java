/*
 * Shows one tutorial page: an image, a title and a text handed in through setElemnts, which are
 * applied to the views once they exist in onViewCreated. setElemnts therefore has to run before
 * the view is created, which the pager adapter does right after constructing the fragment. The
 * page with index 3 also shows the close button and the "don't show again" checkbox, whose icon
 * reflects the saved TUTORIAL_SHARED flag.
 */
package brirerio.com.peekeasy.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.SharePreferencesManagement;

public class ScreenSlidePageFragment extends Fragment {

    private TextView mTextView;
    private TextView mTitleView;
    private ImageView mImage;
    private String mTitle;
    private String mText;
    private int mImageResourceId;
    private int pageIndex;
    private boolean mIsFromMenu;
    private Button button;
    private Button checkbox;



    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_tutorial_page, container, false);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImage = view.findViewById(R.id.tutorial_image);
        mTitleView = view.findViewById(R.id.tutorial_title);
        mTextView = view.findViewById(R.id.tutorial_text);
        button = view.findViewById(R.id.tutorial_go_away_btn);
        checkbox = view.findViewById(R.id.no_show_again_btn);

        // Only the last page shows the close button and the "don't show again" checkbox
        int visibility;
        if (pageIndex == 3) {
            visibility = View.VISIBLE;
            // Reads the stored flag, defaulting to false when it was never saved, so the icon
            // matches whatever Tutorial.savePref last wrote.
            if (SharePreferencesManagement.getSharedPreferences("TUTORIAL_SHARED").getBoolean("TUTORIAL_SHARED_KEY_SHOWN", false)) {
                checkbox.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.checkbox_on), null, null, null);
            } else {
                checkbox.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.checkbox), null, null, null);
            }

        } else {
            // INVISIBLE rather than GONE keeps the two buttons' space in the layout on the other
            // pages.
            visibility = View.INVISIBLE;
        }
        mImage.setImageResource(mImageResourceId);
        mTitleView.setText(mTitle);

        mTextView.setText(mText);
        button.setVisibility(visibility);
        checkbox.setVisibility(visibility);

        // When opened from the menu, the close button gets the return-home label instead of its
        // layout text.
        if(mIsFromMenu){
            button.setText(R.string.tutorial_btn_return_home);
        }
    }

    /**
     * Only fills fields that onViewCreated reads later; index decides whether the last-page
     * controls appear.
     */
    public void setElemnts(int index, int imageResId, String title, String content, boolean isFromMenu) {
        pageIndex = index;
        mImageResourceId = imageResId;
        mTitle = title;
        mText = content;
        mIsFromMenu = isFromMenu;
    }
}
