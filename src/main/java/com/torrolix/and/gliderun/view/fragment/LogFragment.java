/*
 * Shows a rolling text log of stats updates from TrackService. onResume binds to the service and
 * registers the fragment as a stats listener once it is bound. onPause removes the listener if the
 * service is still connected, then unbinds. Each update is posted to the main looper before it
 * touches the TextView.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;

public class LogFragment extends Fragment implements TrackService.StatsListener {

    private ServiceBinder<TrackService> trackServiceBinder;
    TextView sectionView;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_session_log, container, false);

        sectionView = ((TextView) view.findViewById(R.id.section));
        // The first line identifies this instance by hash code and creation time.
        sectionView.setText("ONCREATE_L " + hashCode() + " " + System.currentTimeMillis());

        return view;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onDetach() {
        super.onDetach();
    }

    public void onPause() {
        super.onPause();
        if (trackServiceBinder.service != null) {
            trackServiceBinder.service.removeStatsListener(this);
        }
        trackServiceBinder.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new binder on each resume, matched by the unbind in onPause.
        trackServiceBinder = new ServiceBinder<TrackService>(TrackService.class, getActivity()) {
            @Override
            public void onServiceBound(TrackService trackService) {
                trackService.addStatsListener(LogFragment.this);
            }
        };
    }

    @Override
    public final void onTrackUpdated(final SessionTotals totals, final SessionMetrics metrics) {
        // Posting to the main looper keeps the TextView update on the UI thread, whichever thread
        // delivers the callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String newValue = metrics.name + " " + metrics.value;
                CharSequence text = sectionView.getText();
                // Before appending, only the last 500 characters are kept. For example, 620
                // characters are cut to the final 500, and then a newline and the new entry are
                // added, so the text can run slightly past 500.
                if (text.length() > 500) {
                    text = text.subSequence(text.length() - 500, text.length());
                }
                sectionView.setText(text + "\n" + newValue);
            }
        });
    }
}
