/*
 * A FrameLayout that implements Checkable by showing the fixed list_checked_background color while
 * checked and no background otherwise, so lists can mark selected rows through the standard
 * Checkable calls.
 */
package com.torrolix.and.gliderun.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.torrolix.and.gliderun.R;

public class CheckableFrameLayout extends FrameLayout implements Checkable {
    private boolean      checked;
    private ColorDrawable checkedBackground = new ColorDrawable(getResources().getColor(R.color.list_checked_background));

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Clearing to null also drops any background set from XML, not only the checked color.
        setBackgroundDrawable(checked ? checkedBackground : null);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
