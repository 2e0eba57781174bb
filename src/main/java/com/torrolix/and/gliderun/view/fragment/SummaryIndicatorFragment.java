/*
 * The same indicator fragment as IndicatorFragment, adding only a second tag constant.
 */
package com.torrolix.and.gliderun.view.fragment;

public class SummaryIndicatorFragment extends IndicatorFragment {
    public static final String SECOND_TAG = "SummaryIndicatorFragment";
}
