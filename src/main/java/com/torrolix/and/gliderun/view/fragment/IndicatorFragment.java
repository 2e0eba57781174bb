/*
 * Hosts a grid of indicator cells whose behaviour lives in IndicatorGrid. onCreateView inflates
 * the layout, then builds and initialises the controller for the grid container. The lifecycle
 * callbacks forward to it: attachCells on start, resume and pause as the fragment resumes and
 * pauses, and refresh on stop.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.view.IndicatorGrid;

public class IndicatorFragment extends Fragment {
    public static final String TAG = "IndicatorFragment";
    /**
     * The key is passed to IndicatorGrid, and subclasses such as SummaryIndicatorFragment use the
     * same key.
     */
    public static final String CONTROLLER_TYPE_KEY = "indicator_controller_type_" + IndicatorFragment.class.getSimpleName();
    private ViewGroup indicatorGrid;
    private IndicatorGrid indicatorController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        int layout = R.layout.fragment_indicator;
        View view = inflater.inflate(layout, container, false);

        indicatorGrid = (ViewGroup) view.findViewById(R.id.indicator_grid);
        // The controller exists only after onCreateView, which the lifecycle methods below rely
        // on.
        indicatorController = new IndicatorGrid(indicatorGrid, CONTROLLER_TYPE_KEY, getActivity());
        indicatorController.init();
        return view;
    }

    //    <--ACTIVITY LIFECYCLE
    @Override
    public void onStart() {
        super.onStart();
        indicatorController.attachCells();
    }

    @Override
    public void onStop() {
        super.onStop();
        indicatorController.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        indicatorController.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        indicatorController.resume();
    }

}
