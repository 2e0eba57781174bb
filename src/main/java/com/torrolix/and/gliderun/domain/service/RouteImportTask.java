/*
 * Drains RouteService's import queue one route at a time on a background executor. Only the thread
 * that sets the importing flag from false to true runs this loop, so one task works on the queue
 * at a time.
 */
package com.torrolix.and.gliderun.domain.service;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackRoute;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.net.WalkJogRunClient;
import com.torrolix.and.view.util.Toaster;

import java.util.concurrent.TimeUnit;

final class RouteImportTask implements Runnable {
    final RouteService service;

    RouteImportTask(RouteService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        do {
        while (!service.importQueue.isEmpty()) {
            TrackRoute route;
            TrackActivity tracks;
            try {
                route = service.importQueue.poll(10, TimeUnit.SECONDS);
                if (route != null) {
                    // A route whose provider URL already matches a stored activity is skipped with
                    // a toast. Among the rest, only WalkJogRun routes are downloaded; others are
                    // dropped silently.
                    tracks = DataAccess.getInstance().getActivityByDataProviderUrl(route.getDataProviderUrl());
                    if (tracks == null) {
                        RouteImportResponseHandler handler = new RouteImportResponseHandler(this, route);
                        if (WalkJogRunClient.isWalkJogRun(route)) {
                            service.downloader.exportGpx(route, handler);
                        }
                    } else {
                        Toaster.postToast(service.getResources().getString(R.string.track_route_import_ignore));
                    }
                    // Waits two seconds between routes; each download completes asynchronously
                    // through its handler.
                    Thread.sleep(2000);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the outer loop condition sees it and stops.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // After the end toast, importing is cleared and the queue is checked again. Routes added
        // by importRoutes while importing was still true are then picked up, but only if this
        // thread wins the flag back.
        Toaster.postToast(service.getResources().getString(R.string.track_route_import_end));
        service.importing.set(false);
        } while (!Thread.currentThread().isInterrupted() && !service.importQueue.isEmpty()
                && service.importing.compareAndSet(false, true));
    }
}
