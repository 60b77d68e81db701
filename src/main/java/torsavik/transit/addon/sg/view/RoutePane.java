/*
 * Builds the page for one route: a header with back and favourite icons, then one stop list per
 * trip from route.getTripStops(), placed in the tabs of a pager when there is more than one trip.
 * Each stop row draws a line node in the route colour, the stop name, the id prefix and the other
 * routes serving that stop. Those routes are looked up only when the row is initialised. Tapping
 * the back icon goes back, and tapping a stop opens its StopPane.
 */
package torsavik.transit.addon.sg.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.transit.view.AbstractPage;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.PagerWidget;

class RoutePane extends AbstractPage implements View.OnClickListener {

	private Route         route;
   private IconView backIcon;

	public RoutePane(Context context, Route route) {
		super(context);

		this.route = route;

		// Headers

      String routeId     = route.getId();
      View   headerTitle = createHeaderTitle(
                              createText(
                                 routeId,
                                 bold(),
                                 color(route.getColor()),
                                 " ",
                                 route.getName()));
		HeaderPane headerPane = new HeaderPane(context, new View[] {
         backIcon = new IconView(context, R.raw.ic_back, this),
         headerTitle,
         new FavoriteIcon(route) });
		addView(headerPane);

		// Pager

		List<short[]> tripStops = route.getTripStops();
		PagerWidget   pager     = null;
		// The pager is created only when there are two or more trips; a single trip's list is
		// added straight to the page, and with no trips no list is added.
		if (tripStops.size() > 1) {
			pager = new PagerWidget(context, null);
			pager.setTabColor(route.getColor());
			addView(pager.getHeader());
			addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}

		// Lists

		Database database = getApp().getDatabase();
		for (short[] tripStop: tripStops) {

			// Items

			ArrayList<StopItem> items = new ArrayList<StopItem>();
			int                 end   = tripStop.length - 1;
			for (int i = 0; i <= end; i++) {
				// Mode 0 marks the first stop, 2 the last and 1 any stop between; a one-stop trip
				// has end 0 and so gets mode 0.
				items.add(new StopItem(database.getStop(tripStop[i]), i == 0 ? 0 : (i == end ? 2 : 1)));
			}

			// Lists

			ItemList list = new ItemList(context);
			list.setContent(items);

			// Group

			if (pager != null) {
				pager.add(list);
			}
			else {
				addView(list);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backIcon) getApp().back();
	}

	//
	// STOP ITEM
	//

	private class StopItem extends Item {

		private Stop          stop;
		private int           mode;
		private transient Route routes[];

		private StopItem(Stop stop, int mode) {
			this.stop = stop;
			this.mode = mode;
		}

		@Override
		protected void draw(View view, Painter painter) {

			// Node

			int c = route.getColor();
			// The first argument is 0 on the first stop and the third is 0 on the last stop; the
			// middle one is always the route colour.
			painter.drawNode(mode != 0 ? c : 0, c, mode != 2 ? c : 0);

			// Stops

			painter.drawText(stop.getName(), true);
			String id = stop.getId();
			// Drops the last five characters, which StopPane uses as the stop number; an id
			// shorter than five characters throws here.
			painter.drawText(id.substring(0, id.length() - 5));
			if (routes != null) {
				for (Route route: routes) {
					// Stops adding route ids as soon as drawText returns false.
					if (!painter.drawText(route.getId(), 13, true, route.getColor())) break;
				}
			}
		}

		@Override
		protected CharSequence getContentDescription() {return stop.getName();}

		@Override
		protected void init() {
			routes = stop.getRoutes(getApp().getDatabase(), route);
		}

		@Override
		protected void onClick(View v) {
			getApp().addPage(new StopPane(getContext(), stop));
		}
	}
}
