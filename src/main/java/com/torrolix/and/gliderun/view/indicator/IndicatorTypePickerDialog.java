/*
 * Builds a tabbed picker with a tab strip and a view pager. There is one page per
 * IndicatorCategory, and each page lists the IndicatorTypes of that category with the currently
 * selected type marked. The builder gets the view here, but the dialog is created outside this
 * class. A caller must store the created dialog in the dialog field before any item is tapped,
 * because the item click handler dismisses it. Tapping a row passes that type to onItemSelected,
 * which is empty here, and then closes the dialog.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.view.ui.SlidingTabLayout;
import com.torrolix.and.view.util.ViewUtils;

import java.util.List;

public class IndicatorTypePickerDialog {
    /**
     * Left public so the caller can create and show the dialog from it.
     */
    public AlertDialog.Builder builder;
    public AlertDialog dialog;
    private final ViewPager pager;
    private final SlidingTabLayout tabs;

    public IndicatorTypePickerDialog(final IndicatorType selected, IndicatorType[] indicatorTypes, final Context context) {
        this.builder = new AlertDialog.Builder(context);
        LayoutInflater from = LayoutInflater.from(context);
        View inflate = from.inflate(R.layout.dialog_top_tabbed, null, false);
        this.pager = (ViewPager) inflate.findViewById(R.id.viewpager);
        this.tabs = (SlidingTabLayout) inflate.findViewById(R.id.tabs);
        this.tabs.setSelectedIndicatorColors(context.getResources().getColor(R.color.tab_indicator_underline));
        this.builder.setView(inflate);
        this.builder.setCancelable(true);
        // One tab per indicator category, each listing that category's indicator types
        this.pager.setAdapter(new PagerAdapter() {
            @Override
            public final int getCount() {
                // The page count, titles and per-page types all index IndicatorCategory.values()
                // in the same order, so tab N always matches list N.
                return IndicatorCategory.values().length;
            }

            @Override
            public final CharSequence getPageTitle(int position) {
                return context.getString(IndicatorCategory.values()[position].titleResId);
            }

            @Override
            public final Object instantiateItem(ViewGroup container, final int position) {
                // The list and its adapter are rebuilt each time the pager instantiates the page,
                // with the selection taken from the constructor argument.
                final List<IndicatorType> categorizedIndicators = IndicatorType.forCategory(IndicatorCategory.values()[position]);
                final IndicatorTypePickerDialog indicator = IndicatorTypePickerDialog.this;
                Context listContext = context;
                IndicatorType indicatorApp = selected;
                ListView listView = new ListView(listContext);
                listView.setAdapter(indicator.createAdapter(indicatorApp, categorizedIndicators, listContext));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        indicator.onItemSelected(categorizedIndicators.get(position));
                        indicator.dialog.dismiss();
                    }
                });
                // The same view is added to the container and returned, because isViewFromObject
                // matches pages by identity.
                container.addView(listView);
                return listView;
            }

            @Override
            public final void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the list that instantiateItem added, so pages the pager drops do not
                // pile up in the container.
                container.removeView((View) object);
            }

            @Override
            public final boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // Binding the tabs after the adapter is set lets the tab strip read the page count and
        // titles.
        this.tabs.setViewPager(this.pager);
    }

    public final SelectableArrayAdapter<IndicatorType> createAdapter(IndicatorType selected, List<IndicatorType> objects, final Context context) {
        // Marks the row index of each entry equal to selected. If selected is at index 2, init
        // holds {2: true}. A type from another category, or null, leaves every row unmarked.
        SparseBooleanArray init = new SparseBooleanArray();
        int i = 0;
        for (IndicatorType type : objects) {
            if (type.equals(selected)) {
                init.put(i, true);
            }
            i++;
        }

        return new SelectableArrayAdapter<IndicatorType>(context, R.layout.list_item_icon_data, objects, init) {
            @Override
            public final void bindView(View view, IndicatorType type, int i) {
                ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(ViewUtils.getDrawable(type.iconResId, type.colorResId, context));
                ((TextView) view.findViewById(R.id.data)).setText(context.getResources().getString(type.labelResId));
            }

            @Override
            public final boolean isItemChecked(int i) {
                // Only delegates to the base adapter's checked state built from init.
                return super.isItemChecked(i);
            }
        };
    }

    /**
     * Empty hook that receives the tapped type before the dialog is dismissed.
     */
    public void onItemSelected(IndicatorType type) {

    }
}
