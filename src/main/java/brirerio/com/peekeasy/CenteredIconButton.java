package brirerio.com.peekeasy;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Shifts the left and right compound drawables so that icon and text are centred together instead
 * of the icon sitting at the edge.
 */
public class CenteredIconButton extends AppCompatButton {

    /**
     * These indices follow the left, top, right, bottom order of getCompoundDrawables().
     */
    private static final int LEFT = 0;
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM = 3;

    private Rect textBounds = new Rect();
    private Rect drawableBounds = new Rect();

    public CenteredIconButton(Context context) {
        this(context, null);
    }

    public CenteredIconButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CenteredIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (!changed) {
            return;
        }

        CharSequence text = getText();
        if (!TextUtils.isEmpty(text)) {
            getPaint().getTextBounds(text.toString(), 0, text.length(), textBounds);
        } else {
            textBounds.setEmpty();
        }

        int contentWidth = getWidth() - (getPaddingLeft() + getPaddingRight());

        Drawable[] drawables = getCompoundDrawables();
        if (drawables[LEFT] != null) {
            drawables[LEFT].copyBounds(drawableBounds);
            // Example with content width 200, text 80, drawable 24, offset 0 and drawable padding
            // 8: (200 - 104 + 0) / 2 - 8 = 40, so the icon sits 40 px right of its unshifted place,
            // however often the button is laid out. Integer division truncates.
            int translateX = (contentWidth - (textBounds.width() + drawableBounds.width()) + getRightPaddingOffset()) / 2 - getCompoundDrawablePadding();
            drawableBounds.offsetTo(translateX, drawableBounds.top);
            drawables[LEFT].setBounds(drawableBounds);
        }

        if (drawables[RIGHT] != null) {
            drawables[RIGHT].copyBounds(drawableBounds);
            // This mirrors the left case. With the same numbers: (104 - 200 + 0) / 2 + 8 = -40, so
            // the icon sits 40 px left of its unshifted place.
            int translateX = (textBounds.width() + drawableBounds.width() - contentWidth + getLeftPaddingOffset()) / 2 + getCompoundDrawablePadding();
            drawableBounds.offsetTo(translateX, drawableBounds.top);
            drawables[RIGHT].setBounds(drawableBounds);
        }
    }

}
