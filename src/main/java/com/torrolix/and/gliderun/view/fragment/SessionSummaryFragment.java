/*
 * Shows a scrollable HTML summary of one stored session. onCreateView builds a ScrollView around a
 * padded TextView and reads the session id from the arguments. Each onResume binds SessionService;
 * once bound, the session is loaded from DataAccess by that id, turned into HTML by the service
 * and rendered with Html.fromHtml. onPause unbinds the binder that onResume created.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;

public class SessionSummaryFragment extends Fragment {
    private static final String TAG = "SessionSummaryFragment";
    Integer sessionId;
    private ServiceBinder<SessionService> sessionService;
    private TextView summaryView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built, and summaryView stays null.
        if (container == null) {
            return null;
        }

        this.sessionId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.id", this);

        ScrollView scrollView = new ScrollView(getActivity());
        summaryView = new TextView(getActivity());
        // 4 dp converted to pixels for the current density, e.g. 8 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getActivity().getResources().getDisplayMetrics());
        summaryView.setPadding(padding, padding, padding, padding);
        scrollView.addView(summaryView);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();

        this.sessionService = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public final void onServiceBound(SessionService sessionService) {
                if (!isAdded()) {
                    return;
                }

                SessionService service = SessionSummaryFragment.this.sessionService.service;
                if (service == null) {
                    return;
                }

                // Without a session id argument the text stays empty.
                if (SessionSummaryFragment.this.sessionId == null) {
                    return;
                }

                // The database lookup runs inside the bind callback; an unknown id leaves the text
                // empty.
                TrackActivity activity = DataAccess.getInstance().getTrackActivityById(SessionSummaryFragment.this.sessionId);
                if (activity == null) {
                    return;
                }

                String summary = service.buildSummaryHtml(activity);
                summaryView.setText(Html.fromHtml(summary));
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        sessionService.unbind(getActivity());
    }
}
