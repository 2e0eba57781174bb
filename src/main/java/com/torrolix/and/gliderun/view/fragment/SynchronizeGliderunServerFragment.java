/*
 * Shows the state and log of GliderunServerManagerService, and its menu starts a sync or resets
 * the sync marks. The service is bound only while the fragment is resumed. Once bound, the
 * fragment is registered as a ServiceControl listener, and every start() or stop() from the
 * service posts showState to the main thread. onPause removes the listener before unbinding.
 * showState takes the log and the connecting and synchronizing flags from static methods on the
 * service class.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.GliderunServerManagerService;
import com.torrolix.and.gliderun.domain.service.ServiceControl;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.repository.ResetGliderunSyncCallable;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.Toaster;

/**
 * Synchronization page for the Gliderun server: its menu starts a sync or resets the sync marks. The service calls start() while the sync runs and stop() when it ends; both show its state
 * and log.
 */
public class SynchronizeGliderunServerFragment extends Fragment implements ServiceControl {
    static final String TAG = SynchronizeGliderunServerFragment.class.getSimpleName();
    /**
     * Rebuilt on each onResume; service is null until the binding callback runs.
     */
    private ServiceBinder<GliderunServerManagerService> binder;
    private ProgressBar progress;
    private TextView logText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_synchronize, container, false);
        progress = (ProgressBar) view.findViewById(R.id.synchronize_progress);
        logText = (TextView) view.findViewById(R.id.synchronize_log);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        binder = new ServiceBinder<GliderunServerManagerService>(GliderunServerManagerService.class, getActivity()) {
            @Override
            public void onServiceBound(GliderunServerManagerService service) {
                service.addListener(SynchronizeGliderunServerFragment.this);
                // Shows the current state immediately, since a sync already underway sends no
                // fresh start().
                showState();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the pause comes before binding completes, there is no listener to remove, but the
        // binder is still unbound.
        if (binder.service != null) {
            binder.service.removeListener(this);
        }
        binder.unbind(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final GliderunServerManagerService service = binder.service;
        // Nothing starts before the service is bound.
        if (service == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.action_synchronize_gliderunserver:
                // The sync uses the activity and fragment manager, which must be valid when the
                // menu item is chosen.
                service.synchronize(getActivity(), getFragmentManager());
                return true;
            case R.id.action_synchronize_gliderunserver_reset:
                // Clears every sync mark, so the next sync sends everything again.
                AppUtils.serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The reset runs off the main thread on the serial executor, queued after
                        // any earlier tasks there.
                        DataAccess.getInstance().runBatchTasks(new ResetGliderunSyncCallable(DataAccess.getInstance()));
                        Toaster.showToast(R.string.general_done);
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void start() {
        // Both callbacks only refresh, because the state shown comes from the service's static
        // getters.
        showStateLater();
    }

    @Override
    public final void stop() {
        showStateLater();
    }

    /**
     * The service calls back from its worker threads; the views change on the main thread.
     */
    private void showStateLater() {
        // Service callbacks may come from other threads, and views must be updated on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showState();
            }
        });
    }

    final void showState() {
        // Skips the refresh when the fragment is no longer attached, for example after a post that
        // runs late.
        if (!isAdded()) {
            return;
        }
        StringBuilder log = GliderunServerManagerService.getLog();
        // A null log shows as empty text.
        logText.setText(log != null ? log.toString() : "");
        // The bar is shown while connecting or synchronizing; INVISIBLE keeps its layout space.
        progress.setVisibility(GliderunServerManagerService.isConnecting() || GliderunServerManagerService.isSynchronizing() ? View.VISIBLE : View.INVISIBLE);
    }
}
