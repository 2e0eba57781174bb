/*
 * Base behaviour shared by every indicator. It holds the IndicatorType that supplies the icon,
 * label and color resource ids, and the IndicatorGrid reference stored by onShow, which showValue
 * and subclasses use to reach the grid. The hooks onDetach, onHide and onCreateView do nothing
 * here and are overridden further down the hierarchy. The default refresh only shows a toast.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.view.util.Toaster;

/**
 * Root of the indicator hierarchy. Icon, label and color resource ids are read from type, so
 * setType must run before those getters. grid is set by onShow.
 */
public abstract class AbstractIndicator implements Indicator{

    static final String TAG = "e";
    private IndicatorType type;
    protected IndicatorGrid grid;

    /**
     * Looks up the indicator_label view in v and, when it exists, sets it to the upper-cased text
     * of labelResId. It returns null when the layout has no such view.
     */
    public TextView bindLabel(int labelResId, final View v) {
        TextView labelView = (TextView) v.findViewById(R.id.indicator_label);
        if (labelView != null) {
            CharSequence labelLiteral = labelView.getContext().getText(labelResId);
            labelView.setText(labelLiteral.toString().toUpperCase());
        }
        return labelView;
    }

    public void onShow(IndicatorGrid grid2){
        this.grid = grid2;
    }

    @Override
    public void refresh(){
        Toaster.showToast(R.string.general_long_click_setup);
    }

    @Override
    public void showValue(int intent){
        // Needs onShow to have run first, because grid stays null until then.
        grid.showProfileDialog(intent);
    }

    public void onDetach(IndicatorGrid grid){
    }

    public void onHide(IndicatorGrid grid){}

    @Override
    public View onCreateView(LayoutInflater layoutInflater, Bundle savedInstanceState, Context container){
        return null;
    }

    @Override
    public final void setType(final IndicatorType type){
        this.type = type;
    }

    public final IndicatorType getType(){
        return this.type;
    }

    public int getIconResId(){
        return type.iconResId;
    }

    public int getLabelResId(){
        return type.labelResId;
    }

    public int getColorResId(){
        return type.colorResId;
    }

}
