/*
 * Wraps each child TextView of this FrameLayout in an AutofitTextHelper configured from the
 * layout's own XML attributes. The constructors read those attributes once into fields through
 * readAttributes, and each later addView applies the stored enabled flag and any positive sizes to
 * the new child's helper. Helpers sit in a WeakHashMap keyed by view, so an entry drops once its
 * view is garbage collected.
 */
package com.torrolix.and.gliderun.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;

import java.util.WeakHashMap;

public class AutofitLayout extends FrameLayout {
    private WeakHashMap<View, AutofitTextHelper> autofitViews = new WeakHashMap<View, AutofitTextHelper>();
    private float minTextSize;
    private float textSize;
    private boolean autofitEnabled;

    public AutofitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public AutofitLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Every child must be a TextView; any other view makes this cast throw ClassCastException
        // after super has already added it.
        TextView textView = (TextView) child;
        AutofitTextHelper autofitTextHelper = AutofitTextHelper.create(textView, null, 0).setEnabled(autofitEnabled);
        // -1 marks an attribute absent from XML, so only positive values override the helper's
        // defaults.
        if (textSize > 0) {
            autofitTextHelper.setPrecision(textSize);
        }

        if (minTextSize > 0) {
            autofitTextHelper.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
        }

        autofitViews.put(textView, autofitTextHelper);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Defaults when attrs is null: autofit on and both sizes -1, meaning unset.
        boolean autofitEnabled = true;
        float textSize = -1;
        int minTextSize = -1;

        if (attrs != null) {
            TypedArray typedArray =
                    context.obtainStyledAttributes(attrs, R.styleable.AutofitTextView, defStyle, 0);

            autofitEnabled = typedArray.getBoolean(2, true);
            minTextSize = typedArray.getDimensionPixelSize(0, -1);
            textSize = typedArray.getFloat(1, -1);

            typedArray.recycle();
        }

        this.autofitEnabled = autofitEnabled;
        this.textSize = textSize;
        this.minTextSize = minTextSize;
    }


}
