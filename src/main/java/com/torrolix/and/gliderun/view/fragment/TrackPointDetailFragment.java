/*
 * Shows one stored track point on a Google map. The map view from SupportMapFragment is placed
 * inside this fragment's own layout, the point is loaded once the session service is bound, and
 * markers and coloured polylines are drawn once the map is ready. updateMap is called from both
 * the binder callback and onMapReady and returns early until the map, the bound service and the
 * point all exist, so whichever arrives last starts the drawing. It finds the located points
 * around the selected one, stores their dates in startDate and endDate, and feeds the track points
 * to PolylineBuilder, which colours by segment and by that time window. update() reloads the point
 * from the arguments, and onPause removes what was drawn and unbinds.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.Updatable;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.view.util.ColorSelector;
import com.torrolix.and.gliderun.view.util.PolylineHolder;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.Callback;
import com.torrolix.and.view.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;

public class TrackPointDetailFragment extends SupportMapFragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, OnMapReadyCallback, Updatable {

	protected static final String logTag = TrackPointDetailFragment.class.getSimpleName();
	private GoogleMap					map;
	private ServiceBinder<SessionService>	sessionBinder;
	private Marker startMarker;
	private Marker endMarker;
	/**
	 * Read from the fragment arguments in onCreateView and update; when it is null no point is
	 * loaded and updateMap draws nothing.
	 */
	private Integer						trackPointId;
	private TrackPoint				trackPoint;
	/**
	 * Together with endDate this bounds the time window that the ColorSelector paints red;
	 * updateMap sets both before it starts the point iteration that reads them.
	 */
	private Date						startDate;
	private Date						endDate;
	/**
	 * Starts at 1 and is replaced with the map_polyline_width dimension in pixels in onCreateView,
	 * before any polyline options are built.
	 */
	private int polylineWidth						= 1;
	private PolylineBuilder polylineBuilder;
	private boolean						initialized	= true;
	private float defaultZoom = 18;
	/**
	 * When true, updateMap moves the camera to the session bounds; update sets it false for a new
	 * point in the same track period, so the current view is kept.
	 */
	private boolean			fitBounds	= true;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);

		polylineWidth = getResources().getDimensionPixelSize(R.dimen.map_polyline_width);


		// The map view built by SupportMapFragment is added to map_container, so the returned view
		// is the fragment layout that wraps the map.
		View c = super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_track_point_detail, container, false);

		FrameLayout mapContainer = (FrameLayout) rootView.findViewById(R.id.map_container);

		mapContainer.addView(c);



		trackPointId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.track_point_id", this);

		// onMapReady runs later with the map; until then map stays null and updateMap returns
		// early.
		getMapAsync(this);



		return rootView;
	}










	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}










	@Override
	public void onPause()
	{

		super.onPause();

		AppSettings.unregisterListener(this);

		// sessionBinder is created in onResume, so it is set by the time onPause runs.
		sessionBinder.unbind(getActivity());

		// Dropping markers and the builder here means the next updateMap after resume creates
		// fresh markers and a new PolylineBuilder.
		clearMarkers();

	}

	private void clearMarkers()
	{
		if(map!=null) {

			try {
				if(polylineBuilder!=null){
					polylineBuilder.removePolylines();
				polylineBuilder = null;}
				if (startMarker != null) startMarker.remove();
				if (endMarker != null) endMarker.remove();
			} catch (ConcurrentModificationException e)
			{

				// If removing items one by one fails, everything is cleared from the map instead.
				map.clear();
			}
		}



		startMarker = null;
		endMarker = null;
	}

	public void onResume() {
		super.onResume();

		AppSettings.registerListener(this);
		// A null key makes the listener apply the map type now; it has no effect while the map is
		// still null, which onMapReady covers.
		onSharedPreferenceChanged(AppSettings.getPreferences(), null);


        // A new binder is made on every resume; once bound, the point is loaded by id and
        // updateMap is tried again.
        sessionBinder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {

            @Override
            public void onServiceBound(final SessionService service) {


                if (trackPointId != null) {

					trackPoint = DataAccess.getInstance().getTrackPointById(trackPointId);

				}

                updateMap();

            }
		};
	}

	public void onStart()
	{
		super.onStart();




	}

    public void onStop()
    {
        super.onStop();

    }

    public void onMapReady(GoogleMap googleMap)
    {



        map = googleMap;


		map.getUiSettings().setZoomControlsEnabled(false);
		// Applied again here because the call in onResume may have run before the map existed.
		onSharedPreferenceChanged(AppSettings.getPreferences(), null);


		updateMap();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if((key == null || key.equals("map_type")) && map != null){

			int mapType = sharedPreferences.getInt("map_type", AppSettings.DEFAULT_MAP_TYPE);
			map.setMapType(mapType);
		}
	}

	private synchronized void updateMap()
	{
        // Synchronized because both the binder callback and onMapReady call this method.
        if(!isAdded() || sessionBinder == null) return;

		Object service = sessionBinder.service;
		if(service == null) return;

		if(trackPoint==null)return;



		if(map==null)return;

		// If the point's segment has no session loaded, the segment is fetched again by id so its
		// session is available.
		TrackSegment trackPeriod =  trackPoint.trackPeriod.session!=null ? trackPoint.trackPeriod :	DataAccess.getInstance().getTrackSegmentById(trackPoint.trackPeriod.id);
		final TrackActivity session = trackPeriod.session;


		if(fitBounds && session.isStatLatLongSet())
		{
			final LatLng southwest = new LatLng(session.statLatitudeMin, session.statLongitudeMax);
			final LatLng northeast = new LatLng(session.statLatitudeMax, session.statLongitudeMin);

			// Identical corners give an empty bounds box, so the camera is left alone in that
			// case.
			if(!southwest.equals(northeast))
			{
				// The camera move is posted to the main looper, so moveCamera runs on the main
				// thread whichever thread called updateMap.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{

					@Override
					public void run()
					{
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds( //
								LatLngBounds.builder().include(southwest).include(northeast).build(), //
								getResources().getDimensionPixelSize(R.dimen.map_polyline_padding)); //
						map.moveCamera(cameraUpdate);
					}
				});
			}
		}

		// Built once and reused until clearMarkers drops it; the selector captures the selected
		// point's segment.
		if(polylineBuilder==null){

			final int orangeColor = ViewUtils.withAlpha(getResources().getColor(R.color.orange_600), 0.5);
			final int yellowColor = ViewUtils.withAlpha(getResources().getColor(R.color.yellow_700), 0.5);
			final int redColor = getResources().getColor(R.color.red_accent_700);

			final TrackSegment segment=trackPeriod;
			polylineBuilder = new PolylineBuilder( new ColorSelector(){

				public int colorFor(TrackPoint pt)
				{

					// Points of the selected segment dated inside [startDate, endDate] are red,
					// other points of that segment are half-transparent yellow, and points of
					// other segments are half-transparent orange.
					if(pt.trackPeriod.id == segment.id)
					{


						if(startDate != null && pt.date.getTime() >=  startDate.getTime() && endDate != null && pt.date.getTime() <= endDate.getTime()) return redColor;
						return yellowColor;
					}

					return orangeColor;
				}});

		}

			if(polylineBuilder!=null)
			{

				// For local_global sessions only the point's own segment is scanned and a
				// four-hour window is drawn; otherwise every segment of the session is scanned and
				// drawn.
				boolean filteredData = session.dataProvider.equals(TrackDataProvider.local_global);
				TrackPoint startPoint = null;
				TrackPoint endPoint = null;

				if(filteredData)
				{
					CloseableWrappedIterable<TrackPoint> trkPts = trackPeriod.trackPoints.getWrappedIterable();
					try
					{
						Iterator<TrackPoint> trackPeriodIterator = trkPts.iterator();

						while(trackPeriodIterator.hasNext())
						{

							TrackPoint trkPt = trackPeriodIterator.next();
							// startPoint ends as the last located point at or before the selected
							// time and endPoint as the first at or after it, assuming the points
							// arrive in time order. For located times 10:00, 10:05 and 10:10 with
							// the selection at 10:07, start is 10:05 and end is 10:10; a located
							// point exactly at 10:07 would be both.
							if(trkPt.date.getTime() <= trackPoint.date.getTime() && trkPt.isLocationSet()) startPoint = trkPt;
							if(trkPt.date.getTime() >= trackPoint.date.getTime() && trkPt.isLocationSet())
							{
								endPoint = trkPt;
								break;
							}
						}

					} finally
					{
						// Closing frees the underlying database iterator; a SQLException from
						// close is rethrown unchecked.
						try { trkPts.close(); } catch(SQLException e){throw new RuntimeException(e);}
					}


				} else {

					CloseableWrappedIterable<TrackSegment> trkPeriods = session.trackPeriods.getWrappedIterable();
					try
					{
						Iterator<TrackSegment> trackPeriodIterator = trkPeriods.iterator();

						while(trackPeriodIterator.hasNext())
						{

							// Each segment's points are scanned in turn, with its own iterable
							// closed in the inner finally.
							CloseableWrappedIterable<TrackPoint> trkPts = trackPeriodIterator.next().trackPoints.getWrappedIterable();
							try
							{
								Iterator<TrackPoint> trkPtsIterator = trkPts.iterator();

								while(trkPtsIterator.hasNext())
								{

									TrackPoint trkPt = trkPtsIterator.next();
									if(trkPt.date.getTime() <= trackPoint.date.getTime() && trkPt.isLocationSet()) startPoint = trkPt;
									if(trkPt.date.getTime() >= trackPoint.date.getTime() && trkPt.isLocationSet())
									{
										endPoint = trkPt;
										break;
									}
									}

							} finally
							{
								// Ensure is closed even if deeper break is invoked
								try { trkPts.close(); } catch(SQLException e){throw new RuntimeException(e);}
							}

							// startPoint carries over between segments, so scanning stops only
							// once the end neighbour has been found.
							if(endPoint != null) break;

						}

					} finally
					{
						try { trkPeriods.close(); } catch(SQLException e){throw new RuntimeException(e);}
					}

				}

				// Without a neighbour, the window falls back to the session start or end, so the
				// red range reaches that edge of the session.
				startDate = startPoint == null?  session.dateStart : startPoint.date ;
				endDate = endPoint==null? session.dateEnd : endPoint.date;


				// A located selected point puts both positions on the point itself; otherwise each
				// falls back to its neighbour, or null when there is none.
				final LatLng startLatLng = trackPoint.isLocationSet() ?  new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude()) : startPoint!=null ? new LatLng(startPoint.getLatitude(), startPoint.getLongitude()) : null;
				final LatLng endLatLng = trackPoint.isLocationSet() ? new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude()) :  endPoint!=null ? new LatLng(endPoint.getLatitude(), endPoint.getLongitude()) : null;


				// The green start marker is shown only when it differs from the end position, so a
				// located selected point shows only the red marker.
				if(startLatLng != null && (endLatLng == null || !endLatLng.equals(startLatLng)))
				{
					if(startMarker == null)
					{
						startMarker  = map.addMarker( //
								new MarkerOptions() //
										.position(startLatLng) //
										.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)) //
										);
											} else {
						startMarker.setPosition(startLatLng);
					}
				} else {if(startMarker != null)
				{
					startMarker.remove();
					startMarker = null;
				}}

				// Markers are reused and moved when they already exist; a missing position removes
				// the marker.
				if(endLatLng != null)
				{
					if(endMarker == null)
					{
						endMarker  = map.addMarker( // Add markers
								new MarkerOptions() //
										.position(endLatLng) //
										.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)) //
										);
											} else {
						endMarker.setPosition(endLatLng);
					}
				} else {if(endMarker != null)
				{
					endMarker.remove();
					endMarker = null;
				}}

				if(filteredData)
				{
					// The window runs from two hours before to two hours after the selected
					// point's time.
					Calendar cal = Calendar.getInstance();
					cal.setTime(trackPoint.getDate());
					cal.add(Calendar.HOUR_OF_DAY, -2);
					Date startDate = cal.getTime();
					cal.add(Calendar.HOUR_OF_DAY, 4);
					Date endDate = cal.getTime();

					// polylineBuilder is passed as the callback that receives the points that are
					// read.
					DataAccess.getInstance().iterateTrackPoints(null, trackPoint.trackPeriod.id, 0, startDate, endDate, true, polylineBuilder);
				} else DataAccess.getInstance().iterateTrackPoints(session.id, null, 0, null, null, true, polylineBuilder);


			}


	}


	@Override
	public void update()
	{
        // Returns without change until the service is bound; sessionBinder must already exist, so
        // this is meant to run after onResume.
        SessionService ss = sessionBinder.service;
        if(ss == null) return;


        Integer trackPointId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.track_point_id", this);
        if(trackPointId != null)
		{
			clearMarkers();

			this.trackPointId  = trackPointId;
			TrackPoint newTrackPoint = DataAccess.getInstance().getTrackPointById(this.trackPointId);
			// Fit bounds only when the track period changes


			fitBounds = (this.trackPoint != null && newTrackPoint.trackPeriod.id == this.trackPoint.trackPeriod.id)?  false :  true;

			trackPoint = newTrackPoint;




		} else
		{
			// With no point selected, the next point loaded fits the camera to its session again.
			fitBounds = true;
			this.clearMarkers();
			this.trackPointId = null;
			this.trackPoint = null;

		}


		updateMap();


	}

	/**
	 * Groups consecutive located points into polylines: a new one starts when the segment id
	 * changes or when the colour changes. A colour-change polyline begins at the previous point,
	 * so the drawn line has no gap.
	 */
	final class PolylineBuilder implements Callback
	{
		private final ColorSelector colorizer;
		private LatLng lastPoint;
		private int lastTrackPeriodId;
		ArrayList<PolylineHolder> polylines = new ArrayList<PolylineHolder>();

		public PolylineBuilder(ColorSelector cs)
		{

			colorizer = cs;

		}

		@Override
		public boolean accept(Object obj)
		{
			TrackPoint pt = (TrackPoint) obj;

			if(map == null) {
				// No map means there is nothing to draw into; points without a location are
				// skipped while the iteration continues.
				return false;
			}

			if(!pt.isLocationSet()) return true;

			boolean newPolyline = false;
			int trackPeriodId = pt.trackPeriod.id;
			if(lastTrackPeriodId !=  trackPeriodId) newPolyline = true;

			LatLng latLng = new LatLng(pt.getLatitude(), pt.getLongitude());
			if(newPolyline)
			{

				lastTrackPeriodId = trackPeriodId;

				PolylineHolder polyline = new PolylineHolder(createPolylineOptions(colorizer.colorFor(pt)));
				polylines.add(polyline);
										polyline.addPoint(latLng);
			} else
			{
				PolylineHolder curPolyline = polylines.get(polylines.size() - 1);
				int color = colorizer.colorFor(pt);
				// For example, when a yellow run reaches the first point inside the red window, a
				// new red polyline starts from the last yellow point to this point.
				boolean addTwoPoints = color != curPolyline.options.getColor();
				if(addTwoPoints)
				{
					PolylineHolder polyline = new PolylineHolder(createPolylineOptions(color));
					polylines.add(polyline);
					polyline.addPoint(new LatLng(lastPoint.latitude, lastPoint.longitude));
					polyline.addPoint(latLng);
				} else
				{
					curPolyline.addPoint(latLng);
				}
			}

			lastPoint = latLng;

			return true;
		}

		@Override
		public void onStart()
		{}

		@Override
		public void onFinish()
		{
			if(polylines.isEmpty()) return;

			// Drawing is posted to the main looper because map objects are changed on the main
			// thread.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{


				@Override
				public void run()
				{
					try
					{
					int polylinesSize = polylines.size();
					for(int i = 0; i < polylinesSize; i++)
					{
						PolylineHolder holder = polylines.get(i);

						// New holders are added to the map; among already drawn ones only the last
						// is updated with its points, and earlier ones only have their point lists
						// cleared, so their drawn lines stay as they are.
						if(holder.polyline == null)
						{
							holder.polyline = map.addPolyline(holder.options);
							holder.polyline.setPoints(holder.points);

						} else
						{

							if(i == polylinesSize - 1) // Only the last polyline is redrawn
							{
								holder.polyline.setPoints(holder.points);
										} else
							{
								holder.points.clear();
							}						}

					}
					} catch(Exception e)
					{
						// Drawing failures are ignored
					}
				}




			});

		}

		private PolylineOptions createPolylineOptions(int color)
		{
			// Geodesic lines use the width taken from resources in onCreateView.
			return new PolylineOptions().geodesic(true).width(polylineWidth).color(color);
		}

		/**
		 * Removes the lines from the map but keeps the list; clearMarkers then drops the whole
		 * builder.
		 */
		public synchronized void removePolylines() {

        /*
         * Removes every drawn polyline from the map.
         */
			for(PolylineHolder polylineHolder : polylines)
			{
				if(polylineHolder.polyline != null)
				{
					polylineHolder.polyline.remove();
				}
			}
		}

	}

	public void onClick(View v)
	{
	}

}
