/*
 * Receives the downloaded text for one queued route and turns it into an activity through the
 * SessionService that RouteService holds. Every outcome ends in a toast naming the route.
 */
package com.torrolix.and.gliderun.domain.service;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackRoute;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.Toaster;

final class RouteImportResponseHandler extends AsyncHttpResponseHandler {
    final RouteImportTask importTask;
    final TrackRoute route;

    RouteImportResponseHandler(RouteImportTask importTask, TrackRoute route) {
        super();
        this.importTask = importTask;
        this.route = route;
    }

    @Override
    public final void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] response, Throwable error) {
        Toaster.postToast(this.importTask.service.getResources().getString(R.string.track_route_import_failed, this.route.name));
    }

    @Override
    public final void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
        // The bytes are decoded with the platform default charset.
        String text = new String(response);

        // Start and end are both set to the import time. The route's provider details are copied,
        // including the URL that RouteImportTask looks up to detect earlier imports.
        TrackActivity activity = new TrackActivity();
        activity.dateStart = new java.util.Date();
        activity.dateEnd = activity.dateStart;
        activity.dataCreator = this.route.getDataCreator();
        activity.dataProviderUrl = this.route.getDataProviderUrl();
        activity.dataProviderHash = this.route.getDataProviderUrl();
        activity.dataProvider = this.route.getDataProvider();
        // importSessionText fills the activity from the text and reports success; a false result
        // leads to the failure toast.
        if (this.importTask.service.sessionConnector.service.importSessionText(activity, text)) {
            boolean save = false;
            // Name and description fall back to the route's values only when the parsed text left
            // them empty. The activity is saved again only if one of them was filled in this way.
            if (StringUtils.isNullOrEmpty(activity.name)) {
                save = true;
                activity.name = this.route.name;
            }
            if (StringUtils.isNullOrEmpty(activity.description)) {
                save = true;
                activity.description = this.route.description;
            }

            if (save) {
                this.importTask.service.sessionConnector.service.saveSession(activity, false);
            }

            Toaster.postToast(this.importTask.service.getResources().getString(R.string.track_route_import_success, this.route.name));
        } else {
            Toaster.postToast(this.importTask.service.getResources().getString(R.string.track_route_import_failed, this.route.name));
        }
    }
}
