/*
 * Hosts the sessions list as a child fragment inside the track_activities container and relays
 * data-cleared events to it. The child is created only when no fragment with the list's tag
 * exists, so a re-created view reuses the restored child instead of adding a second one.
 * onDataRefreshed does nothing, while onDataCleared reaches the child only after this fragment is
 * added.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.gliderun.R;

public class SessionsFragment extends Fragment implements ListFragmentCallbacks {//NO_UCD
    private static final String TAG = SessionsFragment.class.getSimpleName();
    /**
     * Tag under which the child list is registered; both the lookup in onCreateView and the
     * forwarding in onDataCleared depend on this single value.
     */
    String tag = SessionsListFragment.class.getSimpleName();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_sessions, container, false);

        // After a configuration change the child manager has already restored the list under this
        // tag, so it is found and no new transaction is made.
        Fragment f = getChildFragmentManager().findFragmentByTag(tag);
        if (f == null) {
            // The saved state bundle is handed to the new child as its arguments bundle.
            f = Fragment.instantiate(getActivity().getApplicationContext(), SessionsListFragment.class.getName(), savedInstanceState);

            getChildFragmentManager().beginTransaction().replace(R.id.track_activities, f, tag).commit();
        }
        return view;
    }

    @Override
    public final void onDataRefreshed() {
    }

    @Override
    public final void onDataCleared() {
        // Forwarding happens only once the child exists; the cast relies on the child implementing
        // ListFragmentCallbacks. A page not yet attached has no child manager (support library 28
        // throws rather than create one).
        if (!isAdded()) return;
        // The child is missing if the view has not been created yet; the event is then dropped.
        Fragment f = getChildFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            ((ListFragmentCallbacks) f).onDataCleared();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
