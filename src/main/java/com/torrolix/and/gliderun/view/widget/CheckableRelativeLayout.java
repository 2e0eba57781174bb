/*
 * A RelativeLayout that implements Checkable by painting the list_checked_background color while
 * checked and removing its background when unchecked, so list rows built on it can show selection.
 */
package com.torrolix.and.gliderun.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.torrolix.and.gliderun.R;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	private boolean checked;
	private ColorDrawable checkedBackground = new ColorDrawable(getResources().getColor(R.color.list_checked_background));

	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// A null background on uncheck also removes any background given in the layout XML.
		setBackgroundDrawable(checked ? checkedBackground : null);
	}

	public boolean isChecked() {
		return checked;
	}

	public void toggle() {
		setChecked(!checked);
	}
}
