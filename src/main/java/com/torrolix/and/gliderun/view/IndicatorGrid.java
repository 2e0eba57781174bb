/*
 * Fills a grid of cell views, found in the container by tag, with indicators chosen per slot from
 * shared preferences. The cells list is kept parallel to the cell views by index, and click
 * listeners read it at click time, so a replaced indicator receives later clicks. pause and resume
 * pair the preference listener's registration with hiding and showing every indicator. A change to
 * the usage profile rebuilds each slot that is not a purchase prompt. The picker dialog replaces
 * one slot and stores its choice under the current profile's key.
 */
package com.torrolix.and.gliderun.view;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.view.indicator.IndicatorTypePickerDialog;
import com.torrolix.and.gliderun.view.indicator.Indicator;
import com.torrolix.and.gliderun.view.indicator.IndicatorType;
import com.torrolix.and.gliderun.view.indicator.IndicatorCellFactory;
import com.torrolix.and.gliderun.view.indicator.PurchasePromptIndicator;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class IndicatorGrid implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected final static String TAG = "c";

    List<Indicator> cells;
    public ViewGroup container;
    public FragmentActivity activity;
    private List<View> cellViews;
    private String profileKey;

    private boolean initialized;

    /**
     * The cell views must be collected before init runs, because init builds one indicator for
     * each of them.
     */
    public IndicatorGrid(ViewGroup container, String profileKey, FragmentActivity activity) {
        this.profileKey = profileKey;
        this.container = container;
        this.cells = new ArrayList<>();
        this.cellViews = ViewUtils.findViewsByTag(container, "indicator_grid_cell");
        this.activity = activity;
        init();
    }

    public final void init() {
        // Later calls return at once, so listeners are not attached twice and cells are not filled
        // twice.
        if (initialized) return;

        initialized = true;
        for (int i = 0; i < cellViews.size(); i++) {
            // The index is copied into a final local so that each listener captures its own slot.
            final int cellIndex = i;
            ViewGroup cell = (ViewGroup) cellViews.get(i);
            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    cells.get(cellIndex).showValue(cellIndex);
                    return true;
                }
            });

            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    v.startAnimation(AnimationUtils.loadAnimation(container.getContext(), R.anim.indicator_click));
                    cells.get(cellIndex).refresh();
                }
            });
        }

        boolean pro = AppSettings.isPaused();
        int daysElapsed = AppSettings.getDaysElapsed();

        // Example: 10 days elapsed gives one demo cell, 16 or more gives two, and 7 or fewer gives
        // none. When isPaused returns false, slots below this count show a purchase prompt instead
        // of their stored type.
        int demoCells = 0;
        if (daysElapsed > 15) {
            demoCells = 2;
        } else if (daysElapsed > 7) {
            demoCells = 1;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(container.getContext());

        String activityType = sharedPreferences.getString("usage_profile", "");
        LayoutInflater inflater = LayoutInflater.from(container.getContext());

        synchronized (this) {
            for (int i = 0; i < cellViews.size(); i++) {
                IndicatorType indicatorType;
                try {
                    // The key is profileKey followed by the slot index and the current profile
                    // name, falling back to profileKey plus the index alone, and then to EMPTY. A
                    // stored name that is not an IndicatorType makes valueOf throw, and the slot
                    // then falls back to EMPTY.
                    String name = sharedPreferences.getString(profileKey + i + activityType, null);
                    if (name == null) {
                        name = sharedPreferences.getString(profileKey + i, IndicatorType.EMPTY.name());
                    }
                    indicatorType = IndicatorType.valueOf(name);
                } catch (Exception ex) {
                    indicatorType = IndicatorType.EMPTY;
                }

                Indicator indicator;
                if (!pro && (i < demoCells)) {
                    indicator = new PurchasePromptIndicator();
                } else {
                    indicator = IndicatorCellFactory.create(indicatorType);
                }

                // Adding in loop order keeps cells.get(i) matched to cellViews.get(i), which the
                // click listeners and setCellView rely on.
                cells.add(indicator);

                View view = indicator.onCreateView(inflater, null, container.getContext());
                setCellView(view, i);
            }
        }
    }

    private void setCellView(View cellView, int cellIndex) {
        ViewGroup container = (ViewGroup) cellViews.get(cellIndex);
        // Removing the old children first keeps exactly one indicator view in each cell.
        container.removeAllViews();
        ViewCompat.setElevation(cellView, 2);
        container.addView(cellView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public final void attachCells() {
        for (Indicator indicator : cells) {
            indicator.onDetach(this);
        }
    }

    public final void refresh() {
        for (Indicator indicator : cells) {
        }
    }

    public final void pause() {
        PreferenceManager.getDefaultSharedPreferences(container.getContext()).unregisterOnSharedPreferenceChangeListener(this);
        // Each indicator is hidden after the listener is removed, so profile changes made while
        // paused do not rebuild the grid.
        for (Indicator indicator : cells) {
            indicator.onHide(this);
        }
    }

    public final void resume() {
        PreferenceManager.getDefaultSharedPreferences(container.getContext()).registerOnSharedPreferenceChangeListener(this);
        for (Indicator indicator : cells) {
            indicator.onShow(this);
        }
    }

    public final void showProfileDialog(final int index) {
        final Indicator indicator = cells.get(index);

        IndicatorTypePickerDialog picker = new IndicatorTypePickerDialog(indicator.getType(), IndicatorType.values(), container.getContext()) {

            @Override
            public final void onItemSelected(IndicatorType indicatorType) {
                synchronized (cells) {
                    // Picking the type already shown, or a cell with no type, changes nothing and
                    // writes no preference.
                    if ((indicator.getType() == null) || (indicator.getType().equals(indicatorType))) {
                        return;
                    }

                    // The old indicator is hidden before it is dropped from the list; the new one
                    // is created, attached to the cell view and shown in that order.
                    indicator.onHide(IndicatorGrid.this);

                    Indicator newIndicator = IndicatorCellFactory.create(indicatorType);
                    cells.set(index, newIndicator);

                    View view = newIndicator.onCreateView(LayoutInflater.from(container.getContext()), null, container.getContext());
                    setCellView(view, index);

                    newIndicator.onDetach(IndicatorGrid.this);

                    newIndicator.onShow(IndicatorGrid.this);

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(container.getContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String activityType = sharedPreferences.getString("usage_profile", "");
                    // Only the profile-specific key is written, so the profile-independent
                    // fallback key keeps its value. This key is not usage_profile, so the write
                    // does not trigger a rebuild in onSharedPreferenceChanged.
                    editor.putString(profileKey + index + activityType, indicatorType.name());
                    editor.apply();
                }
            }
        };
        picker.dialog = picker.builder.create();
        picker.dialog.show();
    }

    public final int indexOf(Indicator indicator) {
        // Returns -1 when the indicator is not in the grid, for example after it has been
        // replaced.
        return cells.indexOf(indicator);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only a change of the usage profile rebuilds cells; writes to individual slot keys are
        // ignored here.
        if (key.equals("usage_profile")) {
            SharedPreferences preferences = sharedPreferences;
            SharedPreferences defaultSharedPreferences = preferences;
            String profile = defaultSharedPreferences.getString("usage_profile", "");
            LayoutInflater inflater = LayoutInflater.from(container.getContext());

            synchronized (this) {
                for (int i = 0; i < cellViews.size(); i++) {
                    final Indicator current = cells.get(i);

                    IndicatorType indicatorType;
                    try {
                        // Uses the same key lookup and fallbacks as init, but with the new profile
                        // name.
                        String name = defaultSharedPreferences.getString(profileKey + i + profile, null);
                        if (name == null) {
                            name = defaultSharedPreferences.getString(profileKey + i, IndicatorType.EMPTY.name());
                        }
                        indicatorType = IndicatorType.valueOf(name);
                    } catch (Exception ex) {
                        indicatorType = IndicatorType.EMPTY;
                    }

                    // Purchase-prompt slots stay in place. Every other slot is replaced with the
                    // type stored for the new profile, even when that type is unchanged.
                    if ((current == null) || (!(current instanceof PurchasePromptIndicator))) {
                        if (current != null) {
                            current.onHide(this);
                        }

                        Indicator newIndicator = IndicatorCellFactory.create(indicatorType);
                        cells.set(i, newIndicator);
                        View cellView = newIndicator.onCreateView(inflater, null, container.getContext());

                        setCellView(cellView, i);

                        newIndicator.onDetach(this);

                        newIndicator.onShow(this);
                    }
                }
            }
        }
    }
}
