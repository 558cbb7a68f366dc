// Local stand-in of SegmentedButton (com.addisonelliott.segmentedbutton) for this app, not the real library.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of the child buttons given in the layout, the first one selected (View.setSelected).
 * Tapping another selects it and reports its position.
 */
public class SegmentedButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private OnPositionChangedListener listener;
    private int position;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setSelected(getChildCount() == 1);
        child.setOnClickListener(v -> select(indexOfChild(v)));
    }

    private void select(int newPosition) {
        if (newPosition == position) {
            return;
        }
        getChildAt(position).setSelected(false);
        getChildAt(newPosition).setSelected(true);
        position = newPosition;
        if (listener != null) {
            listener.onPositionChanged(newPosition);
        }
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.listener = listener;
    }
}
