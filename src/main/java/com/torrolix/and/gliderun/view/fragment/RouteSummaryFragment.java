/*
 * Shows a session's description in an editable field and an HTML summary built by SessionService.
 * Both are filled once the service binder created in onResume delivers the service. onPause
 * reloads the session, writes the edited description into it and saves it through the same binder
 * before unbinding. This makes onPause depend on onResume having created the binder.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.view.util.ViewUtils;

public class RouteSummaryFragment extends Fragment implements View.OnClickListener {

    protected static final String logTag = RouteSummaryFragment.class.getSimpleName();

    EditText descriptionView;

    TextView summaryView;

    Integer sessionId;

    ServiceBinder<SessionService> sessionServiceBinding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The id is read from the fragment arguments and is used both for filling the views and
        // for saving.
        sessionId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.id", this);
        super.onCreateView(inflater, container, savedInstanceState);
        View ret = inflater.inflate(R.layout.fragment_route_summary, container, false);

        setHasOptionsMenu(true);

        descriptionView = (EditText) ret.findViewById(R.id.session_description);

        summaryView = (TextView) ret.findViewById(R.id.session_summary);

        return ret;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // If the service never arrived, the edit is not saved but the binder is still released
        // below.
        SessionService sessionService = sessionServiceBinding.service;

        if (sessionService != null) {
            // The entity is loaded again, so only its description field is changed from the edited
            // text.
            TrackActivity trackActivity = DataAccess.getInstance().getTrackActivityById(sessionId.intValue());

            // Persist the edited description
            if (trackActivity != null) {
                trackActivity.description = descriptionView.getText().toString();
                // The save happens before unbind, while the bound service is still held.
                sessionService.saveSession(trackActivity, false);
            }
        }

        sessionServiceBinding.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        sessionServiceBinding = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public void onServiceBound(SessionService service) {
                if (!isAdded()) {
                    return;
                }
                // Uses the binder field's service, not the callback parameter.
                SessionService sessionService = sessionServiceBinding.service;

                if (sessionService == null) {
                    return;
                }

                TrackActivity trackActivity = DataAccess.getInstance().getTrackActivityById(sessionId.intValue());

                if (trackActivity != null) {
                    ViewUtils.setValue(descriptionView, trackActivity.description);

                    String summary = sessionService.buildSummaryHtml(trackActivity);

                    // The summary is HTML from the service, rendered into the text view.
                    summaryView.setText(Html.fromHtml(summary));
                }

            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
