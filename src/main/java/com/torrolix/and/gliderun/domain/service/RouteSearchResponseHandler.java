/*
 * Parses a route search results page by plain string scanning and turns each entry into a
 * TrackRoute. The routes are appended to the shared RouteService.routes list, the service's
 * listeners are notified, and the searching flag is cleared. Failure shows a toast and also clears
 * the flag.
 */
package com.torrolix.and.gliderun.domain.service;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackRoute;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.Toaster;

import java.util.ArrayList;
import java.util.List;

public final class RouteSearchResponseHandler extends AsyncHttpResponseHandler {
    final RouteService service;
    /**
     * Collects the routes from one response before they are merged into the shared list under its
     * lock.
     */
    List<TrackRoute> foundRoutes;

    public RouteSearchResponseHandler(RouteService service) {
        super();
        this.foundRoutes = new ArrayList<TrackRoute>();
        this.service = service;
    }

    @Override
    public final void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] response, Throwable error) {
        // Clearing searching here as well means the flag is cleared by every response, failed or
        // not.
        Toaster.showToast(R.string.track_route_search_fail);
        service.searching.set(false);
    }

    @Override
    public final void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
        // The bytes are decoded with the platform default charset.
        String text = new String(response);
        int position = 0;
        // at most 100 entries are parsed
        for (int remaining = 100; position < text.length() && remaining > 0; remaining--) {
            try {
                // Each entry starts at the next <p>. Every field is read from its label up to the
                // next <br, except the link, which ends at its closing quote. position only moves
                // forward, so each label must come after the previous field.
                position = text.indexOf("<p>", position);
                if (position == -1) {
                    break;
                }
                int nameStart = StringUtils.indexAfter(text, "Name:", position);
                position = text.indexOf("<br", nameStart);
                String name = text.substring(nameStart, position).trim();
                int hrefStart = StringUtils.indexAfter(text, "href=\"", position);
                position = text.indexOf("\"", hrefStart);
                String href = text.substring(hrefStart, position).trim();
                int descriptionStart = StringUtils.indexAfter(text, "Description:", position);
                position = text.indexOf("<br", descriptionStart);
                String description = text.substring(descriptionStart, position).trim();
                int creatorStart = StringUtils.indexAfter(text, "Created By:", position);
                position = text.indexOf("<br", creatorStart);
                String creator = text.substring(creatorStart, position).trim();
                int distanceStart = StringUtils.indexAfter(text, "Distance:", position);
                position = text.indexOf("<br", distanceStart);
                String distanceText = text.substring(distanceStart, position).trim();
                // Takes the text between the slash and "km", or from the start when there is no
                // slash, and converts kilometres to metres. For example, "5.2 km" gives "5.2",
                // which becomes 5200.0.
                double distance = (Double.parseDouble(distanceText.substring(distanceText.indexOf("/") + 1, distanceText.indexOf("km")).trim())) * 1000;
                TrackRoute route = new TrackRoute();
                route.name = name;
                route.description = description;
                route.dataCreator = creator;
                route.distance = distance;
                route.dataProvider = TrackDataProvider.external_walkjogrun;
                // The href is appended to the walkjogrun_url setting, or to the default base when
                // that setting is unset.
                route.dataProviderUrl = AppSettings.getString2("walkjogrun_url", "http://m.walkjogrun.net/") + href;
                this.foundRoutes.add(route);
            } catch (Exception e) {
                // A missing field leaves position at -1, from where the next pass would start over.
                if (position == -1) {
                    break;
                }
            }
        }

        // Results are added to earlier entries rather than replacing them, under the same lock
        // that findRoute and notifyListeners take.
        synchronized (RouteService.routes) {
            RouteService.routes.addAll(this.foundRoutes);
        }

        // Listeners receive their copy before searching is cleared.
        this.service.notifyListeners();

        this.service.searching.set(false);
    }
}
