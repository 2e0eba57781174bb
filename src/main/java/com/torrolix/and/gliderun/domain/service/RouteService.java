/*
 * Bound service that keeps route search results and runs route imports. Search results live in the
 * static routes list, which is shared across instances and guarded by synchronizing on the list
 * itself. notifyListeners hands each registered RouteListener a copy of that list. importRoutes
 * puts routes into a bounded queue and starts a RouteImportTask when none is running. The task
 * downloads each route through the WalkJogRun client and stores it through the bound
 * SessionService.
 */
package com.torrolix.and.gliderun.domain.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.service.binding.ServiceProvider;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackRoute;
import com.torrolix.and.gliderun.domain.service.net.CloseRunsClient;
import com.torrolix.and.gliderun.domain.service.net.WalkJogRunClient;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.Toaster;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class RouteService extends Service {
	public static interface RouteListener {
		void onRoutesChanged(java.util.List<TrackRoute> routeList);
	}

	final static String logTag = "RouteService";
	/**
	 * Shared by every instance and by the response handlers; readers and writers synchronize on
	 * this list.
	 */
	public static ArrayList<TrackRoute> routes = new ArrayList<TrackRoute>();
	public static Location lastLocation = null;
	public static double lastDistance;
	public AtomicBoolean downloading;
	/**
	 * Cleared by RouteSearchResponseHandler once a search response succeeds or fails.
	 */
	public AtomicBoolean searching;
	private final IBinder binder;
	/**
	 * The import handler reads the SessionService from this connector's service field;
	 * onServiceBound does nothing.
	 */
	ServiceBinder<SessionService> sessionConnector;
	/**
	 * Holds at most 200 routes waiting for import.
	 */
	BlockingQueue<TrackRoute> importQueue;
	/**
	 * True while a RouteImportTask owns the queue.
	 */
	AtomicBoolean importing;
	public WalkJogRunClient downloader;
	public CloseRunsClient routeClient;

	private ArrayList<RouteListener> listeners;

	public RouteService() {
		this.downloading = new AtomicBoolean(false);
		this.searching = new AtomicBoolean(false);

		this.binder = new RouteBinder();
		this.importQueue = new ArrayBlockingQueue<TrackRoute>(200);
		this.importing = new AtomicBoolean();
	}

	/**
	 * listeners is created in onCreate, so this must not be called before then. Duplicates are
	 * ignored.
	 */
	public final synchronized void addListener(RouteListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	/**
	 * Linear search that returns the first route with an equal provider URL, or null if none
	 * matches.
	 */
	public static TrackRoute findRoute(String dataProviderUrl) {
		synchronized (routes) {
			for (TrackRoute route : routes) {
				if (route.getDataProviderUrl().equals(dataProviderUrl)) {
					return route;
				}
			}
			return null;
		}
	}

	public final void importRoutes(java.util.List<TrackRoute> routeList) {
		try {
			// The toast reports the requested count even when the queue cannot take every route.
			Toaster.postToast(this.getResources().getString(R.string.track_route_import_start, routeList.size()));
			// addAll inserts one route at a time and throws once the queue is full. Routes added
			// before that point stay queued; the rest are dropped and only logged.
			this.importQueue.addAll(routeList);
		} catch (IllegalStateException e) {
			// the import queue is full
			Logs.logException(logTag, e);
		}
		// Only the caller that sets importing from false to true submits a task; later calls only
		// queue routes for the task already running.
		if (this.importing.compareAndSet(false, true)) {
			AppUtils.orderedExecutorH.execute(new RouteImportTask(this));
		}
	}

	public final void notifyListeners() {
		// The copy is taken under the lock, so listeners iterate it without holding the lock or
		// seeing later changes.
		ArrayList localRoutes = new ArrayList();
		synchronized (routes) {
			localRoutes.addAll(routes);
		}

		for (RouteListener listener : this.listeners) {
			listener.onRoutesChanged((List) localRoutes);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		downloader = new WalkJogRunClient();
		routeClient = new CloseRunsClient();
		this.listeners = new ArrayList<RouteService.RouteListener>();
		this.sessionConnector = new ServiceBinder<SessionService>(SessionService.class, this) {
			@Override
			public final void onServiceBound(SessionService service) {
			}
		};

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds the session connector created in onCreate.
		this.sessionConnector.unbind(this);
	}

	public final synchronized void removeListener(RouteListener listener) {
		this.listeners.remove(listener);
	}

	public final class RouteBinder extends Binder implements ServiceProvider {
		@Override
		public final Object getService() {
			return RouteService.this;
		}
	}
}
