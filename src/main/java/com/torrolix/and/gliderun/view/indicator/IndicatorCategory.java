/*
 * Groups indicators into five categories, each with a title string and an icon drawable; every
 * category gets the same color resource.
 */
package com.torrolix.and.gliderun.view.indicator;

import com.torrolix.and.gliderun.R;

public enum IndicatorCategory {
  HEALTH(R.string.general_health, R.drawable.ic_action_battery),
  SESSION(R.string.general_session, R.drawable.ic_action_battery),
  SENSOR(R.string.general_sensors, R.drawable.ic_action_battery),
  LOCATION(R.string.preferences_location, R.drawable.ic_action_battery), OTHER(R.string.general_other, R.drawable.ic_action_import_export);

  /**
   * Package-private, unlike the color and icon, so classes in this package can read the title
   * directly.
   */
  final int titleResId;
  private final int colorResId;
  private final int iconResId;

  IndicatorCategory(int titleResId, int iconResId) {
    this.titleResId = titleResId;
    this.iconResId = iconResId;
    this.colorResId = R.color.app_weight;
  }
}
