/*
 * Builds the shared single-value indicator view: a root layout with a label and a value TextView,
 * both colored from the type's color resource, with the type icon tinted white beside the label.
 * onCreateView inflates only once and caches rootView, so later calls return the same view. onShow
 * then resets the value to dashes. disabledText builds a small placeholder string, colored with
 * indicator_empty, which subclasses show when no data is available.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.view.IndicatorGrid;

public abstract class ActionIndicatorBase extends AbstractIndicator{

    View rootView;
    private TextView labelView;
    protected TextView valueView;
    /**
     * Set while a tap must not open the indicator's dialog.
     */
    protected boolean locked;

    public static Spanned disabledText(int stringId, Context viewContext){
        // The color int is formatted as hex and its first two characters are dropped to strip the
        // alpha byte. For example, an opaque 0xFF336699 gives "FF336699" and then "336699", which
        // is used as the HTML font color. The three nested small tags shrink the text.
        return Html.fromHtml("<font color='#"
                + String.format("%X",
                viewContext.getResources().getColor(R.color.indicator_empty)).substring(2)
                + "'>" +
                "<small><small><small>"
                + viewContext.getString(stringId)
                + "</small></small></small>" + "</font>");
    }

    public View onCreateView(LayoutInflater layoutInflater, Bundle savedInstanceState, Context container){
        super.onCreateView(layoutInflater, savedInstanceState, container);


        // Inflation happens only on the first call. Later calls reuse the cached view and skip the
        // recoloring, so valueView and labelView stay bound to that first view.
        if(rootView == null){
            rootView = layoutInflater.inflate(getLayoutResId(), null);
            valueView = (TextView) rootView.findViewById(R.id.indicator_value);
            labelView = bindLabel(getLabelResId(), rootView);

            // Must come after the valueView lookup, because the icon method reads resources
            // through valueView's context.
            bindLabel(labelView);

            int color = valueView.getContext().getResources().getColor(getColorResId());
            labelView.setBackgroundColor(color);
            labelView.setTextColor(Color.WHITE);
            valueView.setTextColor(Color.WHITE);
            rootView.setBackgroundColor(color);
        }

        return rootView;
    }

    /**
     * Puts the icon, scaled and tinted white, to the right of the label.
     */
    public void bindLabel(TextView tv){
        Bitmap bitmap = BitmapFactory.decodeResource(valueView.getContext().getResources(), getIconResId());
        int iconSize = valueView.getContext().getResources().getDimensionPixelSize(R.dimen.indicator_icon_height);
        bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
        Drawable d = DrawableCompat.wrap(new BitmapDrawable(valueView.getContext().getResources(), bitmap));
        d.setAlpha(255);
        DrawableCompat.setTint(d, Color.WHITE);
        tv.setCompoundDrawablePadding(4);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
    }

    public final Context getViewContext(){
        return valueView.getContext();
    }

    public final void onDetach(IndicatorGrid indicatorGrid){
        super.onDetach(indicatorGrid);
    }

    public void onShow(IndicatorGrid indicatorGrid){
        super.onShow(indicatorGrid);

        // valueView is only assigned in onCreateView, so the view must be created before onShow
        // runs.
        showDashes(valueView);
    }

    public void showDashes(TextView valueView){
        valueView.setText(R.string.general_dashes);
    }

    public int getLayoutResId(){
        return R.layout.view_indicator_generic_single_value;
    }

}
