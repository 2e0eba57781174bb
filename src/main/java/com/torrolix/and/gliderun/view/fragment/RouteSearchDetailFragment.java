/*
 * Shows the web page of a route found by search, and lets the user import that route or open it in
 * a browser from the options menu. The page address is read from the host activity's PropertyStore
 * under the track route origin URL key. The route service is bound in onResume, and the page loads
 * only after the service connects. The binding is released in onPause.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.TrackRoute;
import com.torrolix.and.gliderun.domain.service.RouteService;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.List;

public class RouteSearchDetailFragment extends Fragment implements AdvancedWebView.Listener {
  private static final String TAG = "RouteSearchDetailFragment";

  private ServiceBinder<RouteService> routeServiceBinder;

  private AdvancedWebView webView;

  public RouteSearchDetailFragment() {
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // The service field stays null until the binder connects; until then, menu items are passed on
    // to the superclass.
    RouteService routeService = routeServiceBinder.service;
    if (routeService != null) {
      // The route is looked up by the same origin URL that the web view loaded. A null result
      // turns both actions into no-ops that still report the item as handled.
      TrackRoute route = RouteService.findRoute((String) ((PropertyStore) getActivity()).getValue(
          "com.torrolix.and.gliderun.track_route_origin_url"));
      switch (item.getItemId()) {
        case R.id.action_track_route_import:
          if (route != null) {
            // importRoutes takes a list, so the single route is wrapped in a list of one.
            List<TrackRoute> routes = new ArrayList<>();
            routes.add(route);
            routeService.importRoutes(routes);
          }
          return true;
        case R.id.action_track_route_web_show:
          if (route != null) {
            // Opens the route's data provider page in whatever app handles the view intent.
            startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(route.getDataProviderUrl())));
          }
          return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_route_search_detail, container, false);
    setHasOptionsMenu(true);

    webView = (AdvancedWebView) view.findViewById(R.id.webview);
    // Registers this fragment for the page callbacks below, all of which are left empty.
    webView.setListener(getActivity(), this);

    return view;
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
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
  public void onPause() {
    super.onPause();
    routeServiceBinder.unbind(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();
    routeServiceBinder = new ServiceBinder<RouteService>(RouteService.class, getActivity()) {
      @Override
      public final void onServiceConnected(final RouteService object) {
        // isAdded skips the load when the connection arrives after the fragment has left its
        // activity, when getActivity would return null.
        if (isAdded() && routeServiceBinder.service != null) {
          // Without a PropertyStore host no address is known, and the web view stays blank.
          if (getActivity() instanceof PropertyStore) {
            webView.loadUrl(
                (String) ((PropertyStore) getActivity()).getValue(
                    "com.torrolix.and.gliderun.track_route_origin_url"));
          }
        }
      }
    };
  }

  @Override
  public final void onPageStarted(final String url) {
  }

  @Override
  public final void onPageFinished(final String url) {
  }

  @Override
  public final void onPageError(final int errorCode, final String description) {
  }

  @Override
  public final void onDownloadRequested(final String url) {
  }

  @Override
  public final void onExternalPageRequest(final String link) {
  }
}
