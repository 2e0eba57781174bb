/*
 * Shows the state and log of FitnessSyncerManagerService, and its menu starts a sync or resets the
 * sync marks. onResume binds to the service and, once bound, registers the fragment as a
 * ServiceControl listener. The service's start() and stop() calls then post a refresh to the main
 * thread. onPause removes the listener and unbinds, which matches the binding made in onResume.
 * showState reads static getters on the service class, not the bound instance. Because of this,
 * the refresh right after binding shows a sync that is already running.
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
import com.torrolix.and.gliderun.domain.service.FitnessSyncerManagerService;
import com.torrolix.and.gliderun.domain.service.ServiceControl;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.repository.ResetFitnessSyncerCallable;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.Toaster;

/**
 * Synchronization page for FitnessSyncer: its menu starts a sync or resets the sync marks. The service calls start() while the sync runs and stop() when it ends; both show its state
 * and log.
 */
public class SynchronizeFitnessSyncerFragment extends Fragment implements ServiceControl {
    static final String TAG = SynchronizeFitnessSyncerFragment.class.getSimpleName();
    /**
     * A new binder is made on each onResume; its service field stays null until binding completes.
     */
    private ServiceBinder<FitnessSyncerManagerService> binder;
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
        binder = new ServiceBinder<FitnessSyncerManagerService>(FitnessSyncerManagerService.class, getActivity()) {
            @Override
            public void onServiceBound(FitnessSyncerManagerService service) {
                service.addListener(SynchronizeFitnessSyncerFragment.this);
                // Refreshes at once, because a sync that started before this page opened sends no
                // new start() call.
                showState();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // The service can still be null if the page pauses before binding finishes; unbind runs
        // either way.
        if (binder.service != null) {
            binder.service.removeListener(this);
        }
        binder.unbind(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read once, so the checks below and the calls use the same reference.
        final FitnessSyncerManagerService service = binder.service;
        // Nothing starts before the service is bound.
        if (service == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.action_synchronize_fitnesssyncer:
                // Downloads as the download preferences allow.
                service.synchronize(true, true, true, true, getActivity(), getFragmentManager());
                return true;
            case R.id.action_synchronize_fitnesssyncer_reset:
                // Clears every sync mark, so the next sync sends everything again.
                AppUtils.serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the serial executor, so the batch reset stays off the main
                        // thread and is queued with other work on that executor.
                        DataAccess.getInstance().runBatchTasks(new ResetFitnessSyncerCallable(DataAccess.getInstance()));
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
        // start() and stop() do the same thing, because showState reads the current state from the
        // service rather than from which call was made.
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
        // Uses a Handler on the main looper, so this works no matter which thread calls it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showState();
            }
        });
    }

    final void showState() {
        // A posted refresh can run after the fragment is detached, when its views must not be
        // updated.
        if (!isAdded()) {
            return;
        }
        StringBuilder log = FitnessSyncerManagerService.getLog();
        // A null log shows as empty text.
        logText.setText(log != null ? log.toString() : "");
        // INVISIBLE keeps the bar's space in the layout, so the log does not shift as a sync
        // starts and stops.
        progress.setVisibility(FitnessSyncerManagerService.isConnecting() || FitnessSyncerManagerService.isSynchronizing() ? View.VISIBLE : View.INVISIBLE);
    }
}
