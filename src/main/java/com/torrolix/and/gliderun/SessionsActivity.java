/*
 * Sessions list for an optional date period. The start and end dates are read from saved state or
 * the intent, exposed through getValue, and saved across recreation.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;

import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.view.fragment.SessionsFragment;

import java.io.Serializable;
import java.util.Date;

public class SessionsActivity extends AbstractTopActivity {
    private static final String TAG = "SessionsActivity";

    private Date periodEnd;
    private Date periodStart;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.general_sessions);
    }

    @Override
    public final void initArguments(Bundle savedIntanceState) {
        super.initArguments(savedIntanceState);
        periodStart = ArgumentReader.getDateExtra("com.torrolix.and.gliderun.period_start", savedIntanceState, getIntent());
        periodEnd = ArgumentReader.getDateExtra("com.torrolix.and.gliderun.period_end", savedIntanceState, getIntent());
    }

    @Override
    public final Serializable getValue(String attribute) {
        // Only the two period keys are answered here; every other attribute is left to the base
        // class.
        if ("com.torrolix.and.gliderun.period_start".equals(attribute)) {
            return periodStart;
        } else if ("com.torrolix.and.gliderun.period_end".equals(attribute)) {
            return periodEnd;
        } else {
            return super.getValue(attribute);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both dates are written only when periodStart is set. With no start date, neither is
        // saved, not even an end date.
        if (periodStart != null) {
            outState.putSerializable("com.torrolix.and.gliderun.period_start", periodStart);
            outState.putSerializable("com.torrolix.and.gliderun.period_end", periodEnd);
        }
    }


    @Override
    public final String getFragmentClassName() {
        return SessionsFragment.class.getName();
    }


    @Override
    public final String getArgumentKey() {
        // No single argument key is used; the period dates are read in initArguments instead.
        return null;
    }


}
