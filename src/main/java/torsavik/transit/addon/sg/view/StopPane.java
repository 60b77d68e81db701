/*
 * Shows one stop: a header with stop number, name and id prefix, a progress bar, a refresh icon
 * and a favourite icon, then the routes serving the stop. Those route rows are replaced by live
 * arrival rows once a BusArrival has been built in the background. update() runs on creation and
 * on each refresh tap; process() adds one ServiceItem per service and starts run(), which redraws
 * rows whose countdown changed and reposts itself each second while enabled. Tapping a service row
 * toggles it between a two-line summary and one line per arrival.
 */
package torsavik.transit.addon.sg.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import torsavik.transit.R;
import torsavik.transit.addon.sg.net.BusArrival;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;
import torsavik.transit.view.AbstractPage;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.ScrollWidget;
import torsavik.ui.Text;

class StopPane extends AbstractPage implements View.OnClickListener, Runnable {

	/**
	 * loads is indexed by an arrival's getLoad(), and colors, parallel to it, gives that load
	 * text's colour; types is indexed by getType().
	 */
	private static final String loads[] = {"Seats Available", "Standing Available", "Limited Standing"};
	private static final String types[] = {"Single Deck",  "Double Deck",    "Bendy"};
	private static final int    colors[] = {0xff2e7d32,    0xffff8f00,       0xffc62828};
   /**
    * Row heights are measured once when the class loads; getHeight picks one of them.
    */
   private static final int

      collapsedHeight = Painter.get().measureHeight(16, 13),
      twoRowHeight    = Painter.get().measureHeight(16, 16),
      threeRowHeight  = Painter.get().measureHeight(16, 16, 16),
      fourRowHeight   = Painter.get().measureHeight(16, 16, 16, 16);

	private IconView    backIcon;
	private String        stopId;
	private LinearLayout  content;
	private IconView       refreshIcon;
	private ProgressBar   progressBar;
	private BusArrival arrival;

	public StopPane(Context context, Stop stop) {

		super(context);

		// Stop Name

		String name = stop.getName();
		String id = stop.getId();
		// The last five characters of the id are the stop number passed to BusArrival, and the
		// rest is shown after the name. For example, an 8-character id gives a 3-character prefix
		// and a 5-character stopId.
		int i = id.length() - 5;
		stopId = id.substring(i);
		String desc = id.substring(0, i);

		// Headers

		HeaderPane headerPane = new HeaderPane(context, new View[] {
			backIcon     = new IconView(context, R.raw.ic_back,    this),
			createHeaderTitle(new Text().addText(stopId).addText(" " ).addText(name).setBold().addText(
			" ").addText(desc)),
			progressBar  = HeaderPane.createProgressBar(context),
			refreshIcon  = new IconView(context, R.raw.ic_refresh, this),
			new FavoriteIcon(stop)
		});
		addView(headerPane);

		// Lines

		LinearLayout bgLayout = new LinearLayout(context);
		bgLayout.setOrientation(LinearLayout.VERTICAL);

		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		// Until arrivals load, the list holds one non-clickable row per route at the stop.
		for (Route route: stop.getRoutes(getApp().getDatabase())) {
			content.addView(new RouteItem(route).getView(context));
		}

		// Add Subviews

		bgLayout.addView(content);
		bgLayout.addView(createFill());
		bgLayout.addView(getApp().getAd().createBanner());

		addView(new ScrollWidget(context, bgLayout));

		// Update Arrival

		update();
	}

	private void process(BusArrival arrival) {

		this.arrival = arrival;

		// Reset Content

		content.removeAllViews();

		// Add Arrivals

		for (BusArrival.Service service: arrival.getServices()) {
			content.addView(new ServiceItem(service).getView(getContext()));
		}

		// Start Update Loop

		if (isEnabled()) {
			// Removes any pending tick before calling run, so repeated refreshes leave only one
			// tick posted.
			removeCallbacks(this);
			run();
		}
	}

	private void update() {
		// The progress bar replaces the refresh icon until onPostExecute restores them.
		progressBar.setVisibility(VISIBLE);
		refreshIcon.setVisibility(GONE);
		new AsyncTask<Void, Void, Void>() {

			private Throwable        exc;
			private BusArrival arrival;

			private Route routes[];
			private Stop  stops[];

			{
				// This instance initializer runs on the calling thread when the task is created,
				// so the route and stop arrays are read there and not in doInBackground.
				Database db = getApp().getDatabase();
				routes = db.getRoutes();
				stops  = db.getStops();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Any Throwable is kept, and onPostExecute, which runs on the UI thread, shows its
				// text as a long toast instead of processing.
				try {
					arrival = new BusArrival(stopId, routes, stops);
				}
				catch (Throwable e) {
					exc = e;
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				progressBar.setVisibility(GONE);
				refreshIcon.setVisibility(VISIBLE);
				if (exc != null) Toast.makeText(getContext(), exc.toString(), Toast.LENGTH_LONG).show();
				else process(arrival);
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {

		if (v == backIcon) getApp().back();

		// Refresh Icon

		else if (v == refreshIcon) {
			update();
		}
	}

	//
	// RUNNABLE
	//

	@Override
	public void run() {

		long now = System.currentTimeMillis();

		// Redraw the services whose countdown changed
		for (int i = 0, c = content.getChildCount(); i < c; i++) {
			View      v = content.getChildAt(i);
			ServiceItem special = Item.getItem(v, ServiceItem.class);
			// Only rows whose service.tick(now) returns true are invalidated; children that are
			// not ServiceItems give null and are skipped.
			if (special != null && special.service.tick(now)) v.invalidate();
		}

      if (!isEnabled()) return;

      // Schedule the next tick at the start of the next second
      long delay = 1000 - (now % 1000);
      // Waits until the next whole second: with now ending in 345 ms the delay is 655 ms.
      postDelayed(this, delay > 0 ? delay : 1000);
	}

   //
   // ENABLED
   //

   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      // Before the first arrival is processed there are no service rows and no loop to pause or
      // resume.
      if (arrival == null) return;
      if (enabled) run(); else removeCallbacks(this);
   }

	//
	// ROUTE ITEM
	//

	private class RouteItem extends Item {

		private Route route;

		private RouteItem(Route route) {
			this.route = route;
		}

		@Override
		protected void draw(View v, Painter painter) {
			painter.drawIcon(route.getTypeIcon(), route.getColor());
			painter.drawText(route.getId(), true, route.getColor());
			painter.drawText(route.getName());
		}
		@Override
		protected CharSequence getContentDescription() {return route.getId()+" "+route.getName();}
		@Override
		protected boolean isClickable() {return false;}
	}

	//
	// SERVICE ITEM
	//

	private class ServiceItem extends Item {

		private BusArrival.Service service;
		private boolean                expanded;

		private ServiceItem(BusArrival.Service service) {
			this.service = service;
		}

		@Override
		protected void draw(View v, Painter painter) {
			Route route = service.getRoute();

			// Route Icon

			if (route != null) painter.drawIcon(route.getTypeIcon(), route.getColor());
			else painter.drawIcon(R.raw.ic_bus);

			// Left Margin

			final float x = painter.getLeft();

			if (route != null) painter.drawText(route.getId(), true, route.getColor());

			// Calculate Columns

			int bold  = -1;
			int count = 0;
			for (int j = 0; j < 3; j++) {
				BusArrival.Arrival arrival = service.getArrival(j);
				if (arrival == null) break;
				if (bold == -1 && !arrival.getDue().startsWith("-")) bold = j;
				count++;
			}

			// Compact

			if (!expanded) {

				// Due

				for (int j = count-1; j >= 0; j--) {
					BusArrival.Arrival arrival = service.getArrival(j);
					String        due     = arrival.getDue();
					if (j == bold) painter.drawRight(due, true); else painter.drawRight(due, 13, false);
					if (j != 0) painter.drawRight("\u2022", 13, false);
					else {
						Stop stop = arrival.getTo();
						if (stop != null) {
							painter.drawIcon(R.raw.ic_to);
							painter.drawText(stop.getName());
						}
					}
				}
				painter.newLine();
				// Resets the left edge to the position saved after the icon, so this line starts
				// where the route id did.
				painter.setLeft(x);

				// Time

				for (int j = count-1; j >= 0; j--) {
					BusArrival.Arrival arrival = service.getArrival(j);
					String        time    = arrival.getTime();
					if (j == bold) painter.drawRight(time, 13, true); else painter.drawRight(time, 13, false);
					if (j != 0) painter.drawRight("\u2022", 13, false);
					else {
						Stop stop = arrival.getFrom();
						if (stop != null) painter.drawText(stop.getName(), 13);
					}
				}
			}

			// Expanded

			else {
				// The first line names the origin and destination; each arrival then gets its own
				// line with due, time, and where known its load, deck type and wheelchair icon.
				for (int j = 0; j < count; j++) {
					BusArrival.Arrival arrival = service.getArrival(j);

					if (j == 0) {
						Stop from = arrival.getFrom();
						Stop to   = arrival.getTo();
						if (from != null) painter.drawText(from.getName());
						painter.drawIcon(R.raw.ic_to);
						if (to != null) painter.drawText(to.getName());
					}

					painter.newLine();
					painter.setLeft(x);

					String due  = arrival.getDue();
					String time = arrival.getTime();

					int typeIndex = arrival.getLoad();
					int busIndex  = arrival.getType();

					painter.drawRight(due,  j >= bold);
					painter.drawText(time, true);
					// -1 means the value is absent; other values index loads and colors, or types.
					if (typeIndex != -1) {
						painter.drawText("\u2022", 13, false);
						painter.drawText(loads[typeIndex], 13, false, colors[typeIndex]);
					}
					if (busIndex != -1) {
						painter.drawText("\u2022", 13, false);
						painter.drawText(types[busIndex], 13);
					}
					if (arrival.isWheelchair()) {
						painter.drawText("\u2022", 13, false);
						painter.drawIcon(R.raw.ic_accessible);
					}
				}
			}
		}
		@Override
		protected CharSequence getContentDescription() {return "";}
		@Override
		protected int getHeight(int w) {
			// A collapsed row has one fixed height; an expanded row has one line for origin and
			// destination plus one per arrival, so three arrivals give fourRowHeight and zero or
			// one give twoRowHeight.
			if (!expanded) return collapsedHeight;
			int count = 0;
			for (int j = 0; j < 3; j++) {
				BusArrival.Arrival a = service.getArrival(j);
				if (a != null) count++;
			}
			if (count == 3) return fourRowHeight;
			if (count == 2) return threeRowHeight;
			return twoRowHeight;
		}
		@Override
		protected void onClick(View v) {
			// Toggles the layout; getHeight reads expanded, so the refreshed row also gets the
			// other height.
			expanded = !expanded;
			((Widget)v).refresh();
		}
	}
}
