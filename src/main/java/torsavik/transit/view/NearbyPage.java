/*
 * Lists stops near the current location together with their upcoming departures. The page
 * registers as a location listener when it is built, and each location update asks the database
 * for nearby stops. The stops are then grouped by stop group into rows, and each row with recent
 * trips gets one row per destination beneath it. A progress bar shows until a fix arrives, then
 * gives way to a refresh icon that starts listening again. A ticker advances the rows while the
 * page is enabled, and the page stops listening for location while it is disabled.
 */
package torsavik.transit.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.model.Calendars;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.model.Trip;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Locate;
import torsavik.transit.util.Ticker;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.ScrollWidget;
import torsavik.ui.Separator;
import torsavik.util.LocationClient;

class NearbyPage extends AbstractPage
    implements LocationClient.Listener, Ticker.Listener, View.OnClickListener {

    private LinearLayout content;
    private Ticker ticker;
    private transient Stop[] prevs;

    private IconView backIcon, refreshIcon;
    private ProgressBar progressBar;

    public NearbyPage(Context context) {
        super(context);

        addView(new HeaderPane(context,
            backIcon = new IconView(context, R.raw.ic_back, this),
            createHeaderTitle(R.string.nearby),
            progressBar = HeaderPane.createProgressBar(context),
            refreshIcon = new IconView(context, R.raw.ic_refresh, this)));

        // The page starts in the waiting state: progress visible, refresh hidden.
        progressBar.setVisibility(View.VISIBLE);
        refreshIcon.setVisibility(View.GONE);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(content);
        layout.addView(createFill());
        layout.addView(getApp().getAd().createBanner());

        addView(new ScrollWidget(context, layout));
        getApp().getLocate().add(this);
        ticker = new Ticker(context, this);
    }

    public void onClick(View view) {
        if (view == backIcon)
            getApp().back();
        else if (view == refreshIcon) {
            progressBar.setVisibility(View.VISIBLE);
            refreshIcon.setVisibility(View.GONE);
            // Clearing prevs forces the next location update to rebuild the rows.
            prevs = null;
            getApp().getLocate().add(this);
        }
    }

    @Override
    public void onLocationChanged(LocationClient client, boolean hasLocated) {
        // An update without a fix still lists stops around the client's current position, but
        // keeps the progress bar showing.
        if (hasLocated) {
            progressBar.setVisibility(View.GONE);
            refreshIcon.setVisibility(View.VISIBLE);
        }

        Database database = getApp().getDatabase();

        float x = client.getLongitude(), y = client.getLatitude();
        Stop[] stops = database.findNearbyStops(x, y, 24, 0);

        int count = 0;
        if (prevs != null) {
            // Counts how many leading entries of prevs still appear in the new result, stopping at
            // the first one that is missing.
            scan:
            for (int i = 0; i < prevs.length; i++) {
                boolean found = false;
                for (Stop stop : stops)
                    if (prevs[i] == stop) {
                        found = true;
                        break;
                    }

                if (found)
                    count++;
                else
                    break scan;
            }
        }

        // Integer percentage of prevs matched: 9 of 10 gives 90 and only refreshes distances,
        // while 8 of 10 gives 80 and rebuilds.
        if (count != 0 && count * 100 / prevs.length > 80) {
            for (int i = content.getChildCount() - 1; i >= 0; i--) {
                View view = content.getChildAt(i);
                // Only children that carry a StopItem are updated, and a child is invalidated only
                // when its formatted distance text changed.
                StopItem item = Item.getItem(view, StopItem.class);
                if (item != null && item.updateDistance(database, x, y))
                    view.invalidate();
            }
        } else {
            List<StopItem> items = new ArrayList();

            // Each stop joins the first item whose group contains it (has appends it there), or
            // else starts a new item, so the items keep the order in which the stops came back.
            for (Stop stop : stops) {
                StopItem test = null;

                for (StopItem item : items)
                    if (item.has(stop)) {
                        test = item;
                        break;
                    }

                if (test == null)
                    items.add(new StopItem(database, stop));
            }

            content.removeAllViews();
            Context context = getContext();

            int dayTime = Calendars.getDayTime();
            int count2 = 0, count3 = 0;
            // Detailed pass: items with no recent trips are skipped. count2 counts the rows added,
            // one per stop plus one per trip, and the pass stops once it passes 16; items with 5,
            // 6 and 4 trips give 6, 13, then 18, so the third is added before the loop breaks.
            for (StopItem item : items) {
                List<Trip.Group> trips = item.getTrips(database, dayTime);
                if (trips == null)
                    continue;

                if (count2 != 0)
                    content.addView(new Separator(context));
                content.addView(item.getView(context));

                item.updateDistance(database, x, y);

                for (Trip.Group trip : trips)
                    content.addView((new StartItem(trip, 0).getView(context)));
                count2 += trips.size() + 1;
                count3++;

                if (count2 > 16)
                    break;
            }

            // Summary pass, run when fewer than 8 items were shown in detail and some are left:
            // adds the remaining items as plain rows, which draw route ids, and keeps counting in
            // count3 until it passes 8. Items the first pass never reached are not detailed, so
            // they show up here.
            if (count3 < 8 && count3 != items.size()) {
                if (count3 != 0)
                    content.addView(new Separator(context));

                for (StopItem item : items) {
                    if (item.detailed)
                        continue;

                    content.addView(item.getView(context));
                    item.updateDistance(database, x, y);

                    if (++count3 > 8)
                        break;
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);

        if (value)
            ticker.resume();
        else
            ticker.pause();

        // Listening stops when the page is disabled; on enable it resumes only while a fix is
        // still awaited, that is while the progress bar is visible.
        if (!value)
            getApp().getLocate().remove(this);
        else if (progressBar.getVisibility() == View.VISIBLE)
            getApp().getLocate().add(this);
    }

    public void tick(int elapsed) {
        AbstractPage.tick(content, elapsed);
    }

    /**
     * One row for a stop group, holding every nearby stop that belongs to the group.
     */
    private class StopItem extends Item {
        private Stop.Group group;
        private List<Stop> stops;
        private String distance;
        private boolean detailed;

        /**
         * Filled on the first draw of a row that is not detailed, then reused.
         */
        private transient Route[] routes;

        private StopItem(Database database, Stop stop) {
            group = database.getGroupOf(stop);
            (stops = new ArrayList()).add(stop);
        }

        /**
         * For each stop and each route, skips route groups that are not recent, splits the rest by
         * destination and keeps the recent parts. It returns null rather than an empty list, and
         * sets detailed only when it found something.
         */
        private List<Trip.Group> getTrips(Database database, int dayTime) {
            List<Trip.Group> res = null;

            for (Stop stop : stops)
                for (short number : stop.getRoutes()) {
                    Route route = database.getRoute(number);
                    Trip.Group trips = route.getTrips(database, stop.
                            getIndex(), dayTime);
                    if (!trips.isRecent())
                        continue;

                    for (Trip.Group trip : trips.splitByTo())
                        if (trip.isRecent())
                            if (res == null) {
                                res = new ArrayList();
                                res.add(trip);
                            } else
                                res.add(trip);
                }

            if (res != null) {
                Collections.sort(res);
                detailed = true;
            }

            return res;
        }

        /**
         * Adds the stop to this item as a side effect when it belongs to the group.
         */
        private boolean has(Stop stop) {
            if (!group.hasStop(stop))
                return false;

            stops.add(stop);
            return true;
        }

        /**
         * Averages the stop distances, so stops at 100 and 200 give 150 before formatting; returns
         * true when the formatted text changed, including a change to or from null.
         */
        private boolean updateDistance(Database database, float x, float y) {
            float distance = 0;

            for (Stop stop : stops)
                distance += database.getStopDistance(stop.getIndex(), x, y);
            distance /= stops.size();

            String dist = this.distance;
            this.distance = Locate.format(distance);

            return this.distance != null ? !this.distance.equals(dist) :
                    dist != null;
        }

        @Override
        protected void draw(View view, Painter painter) {
            painter.drawIcon(group.isSingle() ? R.raw.ic_stop : R.raw.ic_stops);

            painter.drawRight(distance, 13, false);
            painter.drawText(group.getName(), detailed);

            // Rows that are not detailed list route ids until the painter reports there is no more
            // room.
            if (!detailed) {
                if (routes == null)
                    routes = group.getRoutes(NearbyPage.this.getApp()
                            .getDatabase());

                for (Route route : routes)
                    if (!painter.drawText(route.getId(), 13, true,
                            route.getColor()))
                        break;
            }
        }

        @Override
        protected CharSequence getContentDescription() {
            return group.getName();
        }

        /**
         * A single-stop group opens the page for that stop; any other group opens the page for the
         * whole group.
         */
        @Override
        protected void onClick(View view) {
            NearbyPage.this.getApp().addPage(group.isSingle()
                    ? new StopPage(NearbyPage.this.getContext(),
                    group.getStop())
                    : new StopPage(NearbyPage.this.getContext(), group));
        }
    }
}
