package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.torrolix.and.gliderun.view.IndicatorGrid;

/**
 * The contract between an indicator and the grid that hosts it: view creation, show, hide and
 * detach, type wiring, and refresh.
 */
public interface Indicator {
  void refresh();

  void onShow(IndicatorGrid grid);

  void onHide(IndicatorGrid grid);

  IndicatorType getType();

  void setType(IndicatorType type);

  View onCreateView(LayoutInflater inflater, Bundle savedInstanceState, Context context);

  void onDetach(IndicatorGrid grid);

  void showValue(int value);
}
