package torsavik.transit.view;

import android.content.Context;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.ui.FindField;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Accent;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;

/*
 * A screen to show the list of stops.
 */
class StopListPage extends AbstractPage implements View.OnClickListener {

	/*
	 * The UI elements: the back icon, the text field, the clear icon and the list of stops.
	 */
	private IconView backIcon, clearIcon;
	private FindField findField;
	private ItemList stopList;

	/*
	 * The list of stops.
	 */
	private List<StopItem> stops;

	public StopListPage(Context context) {
		super(context);
		
		// Add the header pane that contains the back icon, the text field and the clear icon.
		addView(new HeaderPane(context, backIcon = new IconView(context, R.raw.ic_back, this),
										findField = new FindField(context, R.string.stops, this),
										clearIcon = new IconView(context, R.raw.ic_clear, this)));

		// Hide the clear icon.
		clearIcon.setVisibility(View.GONE);

		// The hint reads like "Stops (1,234)", with the count formatted for the default locale.
		findField.setHint(createText(getResources().getString(R.string.stops),
				" (" + NumberFormat.getIntegerInstance().format(getApp().getDatabase().getStopCount()) + ")", small()));

		// Add the list of stops.
		stopList = new ItemList(context);
		addView(stopList);

		// Initialize the list of stops.
		stops = new ArrayList<StopItem>();
		// One item per stop group, not per stop; each matching pass in filter keeps this order.
		for (Stop.Group group : Stop.Group.get(getApp().getDatabase().getStops()))
			stops.add(new StopItem(group));
		stopList.setContent(stops);
	}

	/*
	 * Show the stops matching the query, or all stops if the query is empty.
	 */
	private void filter(String queryString) {
		ItemList list;
		List<StopItem> target;
		
		// An empty query puts back the full list itself, not a copy.
		if (queryString.isEmpty()) {
			list = stopList;
			target = stops;
		}
		else {
			// The limit of 12 is checked only before each pass, so one pass can add more. If names
			// starting with the query give 30 stops, all 30 show and the other passes are skipped.
			// contains keeps a stop matched by an earlier pass from appearing twice.
			target = new ArrayList<StopItem>();
			
			String query = Accent.convert(queryString);

			// Do matching in the following order:
			// 1. Matching at the beginning of stop names
			// 2. Matching at the beginning of stop IDs
			// 3. Matching in the middle of stop names
			for (int i = 0; i < 3; i++)
				// Skip the remaining passes once twelve stops are found.
				if (target.size() < 12)
					for (StopItem stop : stops)
						if (!target.contains(stop) &&
								(i == 0 ? Accent.starts(stop.name, query)
									: i == 1 ? stop.starts(query) : Accent.includes(stop.name, query)))
							target.add(stop);

			list = stopList;
		}

		// Set the list of stops to display to the filtered stops.
		list.setContent(target);
	}

	@Override
	public void onClick(View view) {
		// When the back icon is clicked, return to the previous screen.
		if (view == backIcon)
			getApp().back();
		else if (view == findField) {
			// Runs for each event the find field reports; the list is filtered from the full set
			// every time.
			String query = findField.getText().toString();

			// If there is no query, hide the clear icon, otherwise show it.
			clearIcon.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);

			// Filter the stop list by the query.
			filter(query);
		}
		else if (view == clearIcon)
			findField.clear();
	}

	/*
	 * Represents a stop group displayed in the list.
	 */
	private class StopItem extends Item {

		/*
		 * The stop group.
		 */
		private Stop.Group group;

		/*
		 * The stop name and the stop IDs.
		 */
		private transient String name, ids[];

		/*
		 * The routes serving this group.
		 */
		private Route[] routes;

		private StopItem(Stop.Group group) {
			this.group = group;
			// Initialize the stop name and the stop IDs.
			this.name = group.getName();
			this.ids = group.getIds();
		}

		/*
		 * Return true if any of the stop IDs starts with the query.
		 */
		private boolean starts(String query) {
			// A group may have no IDs; then no query matches it by ID.
			if (ids != null)
				for (String id : ids)
					if (Accent.starts(id, query))
						return true;
			return false;
		}

		/**
		 * IDs are drawn last to first and routes in order, each loop stopping at the first one the
		 * painter rejects.
		 */
		@Override
		protected void draw(View view, Painter painter) {
			// If the group contains only one stop, show a stop icon,
			// otherwise show a stops icon and the number of stops in the group.
			boolean isSingle = group.isSingle();
			if (isSingle)
				painter.drawIcon(R.raw.ic_stop);
			else {
				painter.drawIcon(R.raw.ic_stops);
				painter.drawRight("(" + group.getCount() + ")", 13, false);
			}

			// Draw the stop name.
			painter.drawText(name);

			// Draw the stop IDs.
			if (ids != null)
				for (int i = ids.length - 1; i >= 0; i--)
					if (!painter.drawRight(ids[i], 13, false))
						break;

			// Draw the routes.
			for (Route route : routes)
				if (!painter.drawText(route.getId(), 13, true, route.getColor()))
					break;
		}

		@Override
		protected CharSequence getContentDescription() {
			return name;
		}

		@Override
		/*
		 * Get the routes serving the stop group.
		 */
		protected void init() {
			// Routes are loaded once, on the first init; draw iterates them with no null check of
			// its own.
			if (routes == null)
				routes = group.getRoutes(StopListPage.this.getApp().getDatabase());
		}
		
		@Override
		protected void onClick(View view) {
			// When the item is clicked, add a StopPage that displays the content
			// of this stop (single stop) or this stop group (multiple stops).
			StopListPage.this.getApp().addPage(group.isSingle()
					? new StopPage(StopListPage.this.getContext(), group.getStop())
					: new StopPage(StopListPage.this.getContext(), group));
		}
	}
}
