/*
 * Container fragment that places a RoutesListFragment into R.id.track_activities as a child,
 * tagged with the list class's simple name. It creates a new list only when the child manager
 * holds none under that tag. It passes onDataCleared on to the list and ignores onDataRefreshed.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.gliderun.R;

public class RoutesFragment extends Fragment implements ListFragmentCallbacks {

    private static final String logTag = RoutesFragment.class.getSimpleName();

    /**
     * Either found by tag or newly created in onCreateView; null until then, which onDataCleared
     * checks.
     */
    private Fragment listFragment;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View ret = inflater.inflate(R.layout.fragment_sessions, container, false);

        String fragmentTag = RoutesListFragment.class.getSimpleName();

        listFragment = getChildFragmentManager().findFragmentByTag(fragmentTag);
        if (listFragment == null) {
            // Add routes list fragment
            listFragment = Fragment.instantiate(getActivity().getApplicationContext(),
                    RoutesListFragment.class.getName(), savedInstanceState);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.track_activities, listFragment, fragmentTag).commit();
        }

        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onDataRefreshed() {
    }

    @Override
    public final void onDataCleared() {
        // Forwarded only when the child is a ListFragmentCallbacks.
        if (listFragment != null) {
            if (listFragment instanceof ListFragmentCallbacks) {
                ((ListFragmentCallbacks) listFragment).onDataCleared();
            }
        }
    }

}
