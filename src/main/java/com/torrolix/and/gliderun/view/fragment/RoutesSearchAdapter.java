/*
 * Binds one route search result to a list row. The row gets an HTML text block with the name, the
 * creator and an optional provider, then the formatted distance with its metric icon, then an
 * image. For routes the client recognizes, the image URL is requested by POST, and the response
 * handler passes it to a RouteImageListener, which loads it into the row. Image work stops early
 * when the row has no ImageView or the fragment's route service is not bound.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.TrackRoute;
import com.torrolix.and.gliderun.domain.service.RouteService;
import com.torrolix.and.gliderun.domain.service.net.WalkJogRunClient;
import com.torrolix.and.gliderun.domain.service.net.RouteImageHandler;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

import java.util.List;

final class RoutesSearchAdapter extends SelectableArrayAdapter {

    final RoutesSearchFragment fragment;

    @Override
    public final void bindView(View view, Object obj, int position) {
        TrackRoute route = (TrackRoute) obj;

            TextView textview = (TextView) view.findViewById(R.id.list_item_track_route_data);
            StringBuilder stringbuilder = new StringBuilder(64);
            // For name "Loop", creator "club" and provider "site" the text is Loop<br/><small>club
            // (site)</small>; with no provider the parentheses are left out.
            stringbuilder.append(route.name).append("<br/>");
            stringbuilder.append("<small>").append(route.getDataCreator());
            if (route.getDataProvider() != null)
                stringbuilder.append(" (").append(route.getDataProvider()).append(")");
            stringbuilder.append("</small>");
            textview.setText(Html.fromHtml(stringbuilder.toString()));
            textview = (TextView) view.findViewById(R.id.list_item_track_route_distance);
            textview.setText(DistanceUnit.formatDistance(route.distance, false));
            ViewUtils.setDrawable(textview, Metric.DISTANCE, false, true);
            ImageView imageView = (ImageView) view.findViewById(R.id.list_item_track_route_image);
            if (imageView == null)
                return;
            // The placeholder goes in first, so the row never keeps an earlier image during the
            // fetch, and it stays when no fetch is made.
            imageView.setImageResource(R.drawable.empty);
            RouteService routeservice = fragment.routeService.service;
            if (routeservice == null)
                return;
            RouteImageListener callback = new RouteImageListener(this, imageView);
            if (WalkJogRunClient.isWalkJogRun(route)) {
                WalkJogRunClient client = routeservice.downloader;
                try {
                    String id = WalkJogRunClient.extractRouteId(route);
                    RequestParams params = new RequestParams();
                    params.put("rid", id);
                    params.put("layout", Boolean.FALSE);
                    // The base URL comes from app settings with a built-in default. The handler
                    // gets the route and the listener that will display the image.
                    client.post(AppSettings.getString2("walkjogrun_url", "http://www.walkjogrun.net/") + "functions/shareRouteBlog.cfm", params, new RouteImageHandler(client, route, callback));
                } catch (Exception exception) {
                    // the route image is optional, failures are ignored
                }
            }
    }

    /**
     * Rows use the list_item_route layout; the fragment is kept so the adapter can reach its route
     * service binder.
     */
    RoutesSearchAdapter(RoutesSearchFragment routessearchfragment, Context context,List list) {
        super(context, R.layout.list_item_route, list);
        fragment = routessearchfragment;
    }
}
