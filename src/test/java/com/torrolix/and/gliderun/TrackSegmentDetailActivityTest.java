/*
 * Stores one running session with a single segment of three points, one a minute along longitude
 * 8.5 and 0.01 degrees of latitude apart. It then opens TrackSegmentDetailActivity with the
 * segment's id as the extra. The test finds the point list by its tag, clicks the middle point,
 * gets the detail pane's GoogleMap through getMapAsync and reads the map's private polylines list.
 * The main looper is idled after setup, after the click and after the map request, so the posted
 * work has run before each check.
 */
package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.view.fragment.TrackPointDetailFragment;
import com.torrolix.and.gliderun.view.fragment.TrackPointsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A segment's screen, opened with the segment's id as the segment list opens it: the points are
 * listed, and a picked point's detail pane draws the session's track line through every point.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSegmentDetailActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPickedPointsPaneDrawsTheSegmentsLineThroughItsPoints() throws Exception {
        DataAccess data = DataAccess.getInstance();
        TrackActivity session = data.newTrackActivity(data.getOrCreatePersonalProfile());
        session.sessionType = SessionType.running;
        session.dateStart = new Date(1000000L);
        session.dateEnd = new Date(1120000L);
        data.createTrackActivity(session);
        TrackSegment segment = new TrackSegment();
        segment.session = session;
        segment.dateStart = session.dateStart;
        segment.dateEnd = session.dateEnd;
        data.createTrackSegment(segment, true);
        // The latitudes differ while the longitude stays fixed, so latitude alone tells the points
        // apart on the drawn line.
        double[] latitudes = {47.10, 47.11, 47.12};
        for (int i = 0; i < 3; i++) {
            TrackPoint point = new TrackPoint();
            point.trackPeriod = segment;
            point.date = new Date(1000000L + i * 60000L);
            point.latitude = latitudes[i];
            point.longitude = 8.5;
            data.createTrackPoint(point);
        }
        AndroidHost.install();

        Intent intent = new Intent().putExtra("com.torrolix.and.gliderun.track_segment_id", segment.id);
        TrackSegmentDetailActivity activity = Robolectric.buildActivity(TrackSegmentDetailActivity.class, intent).setup().get();
        idle();
        // Both fragments are looked up by this prefix followed by their fully qualified class
        // name.
        String prefix = "TrackSegmentDetailActivityclass ";
        TrackPointsListFragment list = (TrackPointsListFragment) activity.getSupportFragmentManager().findFragmentByTag(prefix + TrackPointsListFragment.class.getName());
        ListView listView = list.getListView();
        assertEquals(3, listView.getAdapter().getCount());

        // Picks the middle point (position 1), so the differently coloured pick sits inside the
        // line with pieces before and after it.
        listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, 1);
        idle();
        TrackPointDetailFragment pane = (TrackPointDetailFragment) activity.getSupportFragmentManager().findFragmentByTag(prefix + TrackPointDetailFragment.class.getName());
        // A one-element array lets the anonymous callback hand the map out, since a captured local
        // must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        pane.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The map callback arrives during this idle; without it map[0] stays null and the field
        // read below fails.
        idle();
        // The picked point is drawn in another colour, so the line comes in pieces that join at
        // their shared ends.
        List<Polyline> polylines = ReflectionHelpers.getField(map[0], "polylines");
        List<Double> line = new ArrayList<>();
        for (Polyline polyline : polylines) {
            for (LatLng position : polyline.getPoints()) {
                // The unboxed latitude is compared by value, so a shared end point counts once:
                // pieces 47.10–47.11 and 47.11–47.12 give 47.10, 47.11, 47.12.
                if (line.isEmpty() || line.get(line.size() - 1) != position.latitude) line.add(position.latitude);
            }
        }
        // Checks that the points appear in stored order, with none missing and none repeated.
        assertEquals(Arrays.asList(47.10, 47.11, 47.12), line);
    }
}
