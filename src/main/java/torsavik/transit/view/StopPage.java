/*
 * Shows the departures at one stop, or at every stop of a group, either live at the current time
 * or fixed at a given time. updateContent builds each stop's rows and gathers all their trips into
 * one Trip.Group, which feeds the start table and TransportWidget. A live page creates a Ticker
 * whose ticks refresh the content, and setEnabled pauses and resumes it. A fixed-time page starts
 * a ticker only when its date row is clicked and the content is rebuilt at the current time. Inner
 * rows open other stop, group and route pages.
 */
package torsavik.transit.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.TransportWidget;
import torsavik.transit.model.Calendars;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.model.Trip;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Ticker;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.ScrollWidget;
import torsavik.ui.Separator;

/* 
 * A screen to show a stop or a stop group.
 */
class StopPage extends AbstractPage implements Ticker.Listener, View.OnClickListener {

	/*
	 * The UI elements: the back icon, the content, and the time item.
	 */
	private IconView backIcon;
	private LinearLayout content;
	/**
	 * Set only when a fixed time is given; onClick compares clicked views against it.
	 */
	private View dateItem;

	/*
	 * The objects to use in the timetable.
	 */
	private Stop stop;
	/**
	 * Each public constructor passes a null for exactly one of stop and stops, so the code tests
	 * stop for null to tell a single stop from a group.
	 */
	private Stop.Group stops;

	private Ticker ticker;

	public StopPage(Context context, Stop.Group stops) {
		this(context, null, stops, 0);
	}
	
	public StopPage(Context context, Stop stop) {
		this(context, stop, null, 0);
	}
	
	public StopPage(Context context, Stop stop, int time) {
		this(context, stop, null, time);
	}
	
	/**
	 * A time of 0 means the current time; any other value fixes the page to that time.
	 */
	private StopPage(Context context, Stop stop, Stop.Group stops, int time) {
		super(context);
		this.stop = stop;
		this.stops = stops;

		// Get the ID and the name of the stop.
		String id = stop != null ? stop.getId() : null;
		String name = stop != null ? stop.getName() : stops.getName();
		
		// Add the header pane that contains the back icon, the title and the favorite icon.
		addView(new HeaderPane(context, backIcon = new IconView(context, R.raw.ic_back, this),
									    createHeaderTitle(id != null ? createText(id, " ", name, bold()) : createText(name, bold())),
									    new FavoriteIcon(stops != null ? stops : stop)));

		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		
		// A fixed time shows an item that switches back to the current time.
		if (time != 0) {
			dateItem = new DateTimeItem(time, this).getView(context);
			content.addView(dateItem);
		}
		
		updateContent(context, time);
		
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.addView(content);
		box.addView(createFill());
		box.addView(getApp().getAd().createBanner());
		addView(new ScrollWidget(context, box));

		if (time == 0)
			ticker = new Ticker(context, this);
	}

	private void updateContent(Context context, int time) {
		Database db = getApp().getDatabase();
		int dayTime = time != 0 ? time : Calendars.getDayTime();
		
		// Collects the trips of every route at every stop shown.
		Trip.Group trips = new Trip.Group(dayTime);
		
		List<StopItem> stops = new ArrayList<StopItem>();
		for (int i = 0, count = this.stop != null ? 1 : this.stops.getCount(); i < count; i++)
			stops.add(new StopItem(this.stop != null ? this.stop : this.stops.getStop(i),
					db, trips, dayTime, time));
		// Sorts by StopItem.compareTo: stops with start rows come first, ordered by their first
		// start, and the rest follow, ordered by their first route.
		Collections.sort(stops);
		
		// True means the next stop block needs no separator above it; adding the start table sets
		// it false so the first block is separated from the table.
		boolean isSeparated = true;
		
		// The start table appears only on live pages.
		if (time == 0 && !trips.isEmpty()) {
			Collections.sort(trips);
			this.content.addView(new StartTable(context, trips, true));
			isSeparated = false;
		}
		
		for (StopItem stop : stops) {
			if (isSeparated)
				isSeparated = false;
			else
				this.content.addView(new Separator(context));
			// Only a group page adds a row naming each stop, since a single-stop page already
			// names it in the header.
			if (this.stop == null)
				this.content.addView(stop.getView(context));
			for (StartItem startItem : stop.starts)
				this.content.addView(startItem.getView(context));
			// A single route becomes its own row; several are folded into one RouteGroupItem that
			// expands when clicked.
			if (!stop.routes.isEmpty())
				this.content.addView((stop.routes.size() == 1 ?
						stop.routes.get(0) : new RouteGroupItem(stop.routes)).getView(context));
			
			// The views are built, so the lists are dropped; compareTo reads them and must not run
			// after this point.
			stop.starts = null;
			stop.routes = null;
		}
		
		// On a single-stop page, a link to the stop's group is added only when that group holds
		// more than one stop.
		if (this.stops == null) {
			Stop.Group group = getApp().getDatabase().getGroupOf(this.stop);
			if (!group.isSingle()) {
				this.content.addView(new Separator(context));
				this.content.addView(new GroupItem(group).getView(context));
			}
		}
		
		
		TransportWidget.set(context, db, trips);
	}
	
	@Override
	public void onClick(View view) {
		if (view == backIcon)
			getApp().back();
		else if (view == dateItem) {
			// Removing all views also takes dateItem off the page, and the new ticker keeps the
			// page live from then on.
			this.content.removeAllViews();
			updateContent(getContext(), 0);
			
			ticker = new Ticker(getContext(), this);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		if (ticker != null)
			if (enabled)
				ticker.resume();
			else
				ticker.pause();
	}
	
	@Override
	public void tick(int time) {
		tick(this.content, time);
	}
	
	
	private class StopItem extends Item implements Comparable<StopItem> {

		private Stop stop;
		
		private StopItem(Stop stop, Database db, Trip.Group trips, int dayTime, int time) {
			this.stop = stop;
			this.starts = new ArrayList<StartItem>();
			this.routes = new ArrayList<RouteItem>();
				
			// Each route's trips at this stop join the shared trips group. A route without recent
			// trips becomes a route row; otherwise its trips are split by destination, and each
			// recent destination becomes a start row.
			for (short routeIndex : stop.getRoutes()) {
				Route route = db.getRoute(routeIndex);
				
				Trip.Group routeTrips = route.getTrips(db, stop.getIndex(), dayTime);
				for (Trip trip : routeTrips)
					trips.add(trip);

				if (!routeTrips.isRecent())
					routes.add(new RouteItem(route, stop));
				else
					for (Trip.Group global : routeTrips.splitByTo())
						if (global.isRecent())
							this.starts.add(new StartItem(global, time));
			}
		}
		
		private List<StartItem> starts;
		private List<RouteItem> routes;
		
		@Override
		public int compareTo(StopItem other) {
			// Despite its name, isRecent is true when the stop has no start rows, and such stops
			// sort after stops that have them.
			boolean isRecent = this.starts.isEmpty();
			if (isRecent != other.starts.isEmpty())
				return isRecent ? 1 : -1;
			else
				return isRecent ? this.routes.get(0).compareTo(other.routes.get(0))
								: this.starts.get(0).compareTo(other.starts.get(0));
		}
		
		@Override
		protected void draw(View view, Painter painter) {
			painter.drawIcon(R.raw.ic_stop);
			painter.drawText(stop.getId());
			painter.drawText(stop.getName(), true);
		}
		
		@Override
		protected void onClick(View view) {
			StopPage.this.getApp().addPage(new StopPage(StopPage.this.getContext(), stop));
		}
	}
	
	private class RouteItem extends Item implements Comparable<RouteItem> {
		
		private Route route;
		private Stop from;
		
		private RouteItem(Route route, Stop from) {
			this.route = route;
			this.from = from;
		}
		
		@Override
		public int compareTo(RouteItem other) {
			return this.route.compareTo(other.route);
		}
		
		@Override
		protected void draw(View view, Painter painter) {
			painter.drawIcon(route.getTypeIcon(), route.getColor());
			painter.drawText(route.getId(), true, route.getColor());
			painter.drawText(route.getName());
		}
		
		@Override
		protected void onClick(View view) {
			StopPage.this.getApp().addPage(new RoutePage(StopPage.this.getContext(), route, from));
		}
	}
	
	private class RouteGroupItem extends Item {
		
		private List<RouteItem> routes;
		
		private RouteGroupItem(List<RouteItem> routes) {
			this.routes = routes;
		}
		
		@Override
		protected void draw(View view, Painter painter) {
			if (isClickable())
				painter.drawRightIcon(R.raw.ic_more);

			// Icons and IDs are drawn route by route until a draw call returns false.
			for (RouteItem item : routes)
				if (!(painter.drawIcon(item.route.getTypeIcon(), item.route.getColor()) &&
						painter.drawText(item.route.getId(), true, item.route.getColor())))
					break;
		}
		
		@Override
		protected boolean isClickable() {
			// Above 32 routes the row is not clickable, and draw leaves out the more icon.
			return routes.size() <= 32;
		}

		@Override
		protected void onClick(View view) {
			// Replaces this row in place with one row per route: a group at index 3 with three
			// routes leaves them at indices 3, 4 and 5.
			int index = -1;
			for (int i = 0, j = StopPage.this.content.getChildCount(); i < j; i++)
				if (StopPage.this.content.getChildAt(i) == view) {
					index = i;
					break;
				}
			
			StopPage.this.content.removeViewAt(index);
			
			for (RouteItem item : routes) {
				StopPage.this.content.addView(item.getView(StopPage.this.getContext()), index);
				index++;
			}
		}
	}
	
	private class GroupItem extends Item {
		
		private Stop.Group group;
		
		private GroupItem(Stop.Group group) {
			this.group = group;
		}
		
		@Override
		protected void draw(View view, Painter painter) {
			painter.drawIcon(R.raw.ic_stops);
			painter.drawRight("(" + group.getCount() + ")", 13, false);
			painter.drawText(group.getName());
		}
		
		@Override
		protected void onClick(View view) {
			StopPage.this.getApp().addPage(new StopPage(StopPage.this.getContext(), group));
		}
	}
}
