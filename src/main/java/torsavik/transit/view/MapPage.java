/*
 * Shows a full-screen map with a header bar holding a back icon, and marks each stop in the
 * visible area with its next departures. When the visible bounds change, the map asks the database
 * for the stops in that rectangle and builds, or reuses, one item per stop. A ticker passes
 * elapsed time to those items and the map repaints only when one of them reports a change. The
 * ticker runs only while the page is enabled, and the items are drawn after the base map so they
 * sit on top of it.
 */
package torsavik.transit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.model.Calendars;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.model.Trip;
import torsavik.transit.ui.MapWidget;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Locate;
import torsavik.transit.util.Ticker;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.util.LocationClient;

class MapPage extends AbstractPage
    implements Ticker.Listener, View.OnClickListener {

    private Ticker ticker;
    private InfoMap map;

    private IconView backIcon;

    public MapPage(Context context) {
        super(context);
        FrameLayout layout = new FrameLayout(context);

        HeaderPane header = new HeaderPane(context, backIcon = new IconView(
                context, R.raw.ic_back, MapPage.this),
            createHeaderTitle(R.string.map));

        map = new InfoMap(context);

        // The map is added first and the header second, so the header overlays the top of the map
        // instead of pushing it down.
        layout.addView(map);
        layout.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));

        addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ticker = new Ticker(context, this);
    }

    public void onClick(View view) {
        if (view == backIcon)
            getApp().back();
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        // The ticker is assigned at the end of the constructor, so a call that arrives before then
        // finds it null and is skipped.
        if (ticker != null)
            if (value)
                ticker.resume();
            else
                ticker.pause();
    }

    public void tick(int elapsed) {
        map.tick(elapsed);
    }

    private class InfoMap extends MapWidget {
        private List<StopItem> items;

        public InfoMap(Context context) {
            super(context);
            // Centers the map on the current fix when one exists; with no fix the map keeps its
            // default position.
            setEnabled(true);
            setMyLocationEnabled();
            LocationClient locate = MapPage.this.getApp().getLocate();

            if (locate.hasLocation())
                clear(Locate.toX(locate.getLongitude()),
                    Locate.toY(locate.getLatitude()));
        }

        /**
         * The item's tick is placed before the "||" so it runs for every item even after an
         * earlier one has asked for a repaint; the other order would short-circuit and skip the
         * later items.
         */
        private void tick(int elapsed) {
            boolean repaint = false;
            // Reads the field once so the loop stays on one list even if updateBounds replaces it
            // meanwhile.
            List<StopItem> list = items;

            if (list != null)
                for (StopItem item : list)
                    repaint = item.tick(elapsed) || repaint;

            if (repaint)
                invalidate();
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            List<StopItem> list = items;
            if (list != null)
                for (StopItem item : list)
                    item.draw(canvas);
        }

        @Override
        protected void updateBounds(float x1, float y1, float x2, float y2) {
            Database database = MapPage.this.getApp().getDatabase();
            List<Short> stops = database.getStops(x1, y1, x2, y2);

            // With no stops, or more than 24 (for example 30), no markers are drawn at all; from 1
            // to 24 stops each one gets an item.
            if (stops.isEmpty() || stops.size() > 24) {
                items = null;
            } else {
                List<StopItem> prev = items;
                items = new ArrayList<StopItem>();
                int dayTime = Calendars.getDayTime();

                for (short stopId : stops) {
                    StopItem item = null;

                    // Reuses the item with the same stop id from the previous list so its trips
                    // and tick state carry over; only stops new to the view are loaded from the
                    // database.
                    if (prev != null)
                        for (StopItem test : prev)
                            if (test.stopId == stopId) {
                                item = test;
                                break;
                            }

                    if (item == null)
                        item = new StopItem(stopId, database, dayTime);

                    items.add(item);
                }
            }
        }

        /**
         * One marker: a stop's position in map coordinates plus the trips of all its routes merged
         * into a single sorted group.
         */
        private class StopItem {
            private short stopId;
            private float x, y;

            private Trip.Group trips;

            private StopItem(short stopId, Database database, int dayTime) {
                this.stopId = stopId;

                x = database.getStopX(stopId);
                y = database.getStopY(stopId);

                for (short routeId : database.getStop(stopId).getRoutes()) {
                    Route route = database.getRoute(routeId);
                    Trip.Group trips = route.getTrips(database, stopId,
                            dayTime);

                    // The first route's group becomes the holder and later groups are added into
                    // it; a stop with no routes leaves trips null and draws only its oval.
                    if (this.trips == null)
                        this.trips = trips;
                    else
                        this.trips.add(trips);
                }

                if (trips != null)
                    Collections.sort(trips);
            }

            private void draw(Canvas canvas) {
                // Converts the stored map coordinates into screen coordinates for the current
                // view.
                float cx = getX(x), cy = getY(y);

                drawOval(canvas, cx, cy, 0xFFF44336);
                if (trips != null) {
                    Painter painter = Painter.get(InfoMap.this, canvas);
                    painter.setBounds((int) cx, (int) cy, 1024, 1024);

                    // Shows at most three departures: five trips give three rows, two trips give
                    // two.
                    for (int i = 0, n = Math.min(3, trips.size()); i < n; i++) {
                        Route route = trips.get(i).getRoute();
                        painter.drawText(route.getId(), 0, 16, true,
                                route.getColor(), 'L');
                        painter.drawText(trips.getDue(i), 0, 16, false, 0, 'L');
                    }
                }
            }

            /**
             * Without trips the item never asks for a repaint.
             */
            private boolean tick(int elapsed) {
                if (trips != null)
                    return trips.tick(elapsed);

                return false;
            }
        }
    }
}
