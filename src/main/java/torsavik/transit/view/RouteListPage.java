/*
 * Lists every route and narrows the list by search text, by an agency picked from a popup, or by
 * both. The find field reports edits through onClick, which stores the text and calls filter().
 * The agency popup sets filterAgency and also calls filter(). Tapping a route opens its RoutePage.
 */
package torsavik.transit.view;

import android.content.Context;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.model.Agency;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.ui.FindField;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Accent;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.PopupDialog;

public class RouteListPage
		extends AbstractPage
		implements View.OnClickListener {

	private IconView backIcon;
	private FindField findField;
	private IconView clearIcon;
	private IconView moreIcon;
	private ItemList routeList;
	private List<RouteItem> routes;
	private String filterText = "";
	/**
	 * Null means no agency filter; set when an AgencyItem is chosen.
	 */
	Agency filterAgency;

	public RouteListPage(Context c) {
		super(c);
		addView(new HeaderPane(c,
				backIcon = new IconView(c, R.raw.ic_back, this),
				findField = new FindField(c, R.string.routes, this),
				clearIcon = new IconView(c, R.raw.ic_clear, this),
				moreIcon = new IconView(c, R.raw.ic_more, this)
		));
		Database db = getApp().getDatabase();
		clearIcon.setVisibility(GONE);
		// The agency menu is offered only when there are at least two agencies.
		if (db.getAgencies().length <= 1) {
			moreIcon.setVisibility(GONE);
		}
		// The hint appends the total route count formatted for the default locale; in English,
		// 1234 routes show as "(1,234)".
		findField.setHint(createText(getResources().getString(R.string.routes),
				" (" + NumberFormat.getIntegerInstance().format(db.getRouteCount())
						+ ")", small()
		));
		routeList = new ItemList(c);
		addView(routeList);
		routes = new ArrayList<RouteItem>();
		for (Route r : db.getRoutes()) {
			routes.add(new RouteItem(r));
		}
		routeList.setContent(routes);
	}

	private void filter() {
		// With no text and no agency, the full list is shown again.
		if (filterText.isEmpty() && filterAgency == null) {
			routeList.setContent(routes);
			return;
		}
		List<RouteItem> x = new ArrayList<RouteItem>();
		if (filterText.isEmpty()) { // FILTER BY AGENCY ONLY
			// Filtering by agency alone keeps every matching route, with no cap.
			for (RouteItem r : routes) {
				if (r.hasAgency(filterAgency)) {
					x.add(r);
				}
			}
		}
		else {
			// The stored text is replaced by its converted form before matching.
			filterText = Accent.convert(filterText);
			// Four passes in falling priority: id prefix, name prefix, id substring, then name
			// substring. Each pass is limited to the agency and skips routes already added. The
			// cap of 12 is checked only between passes. For example, 3 id-prefix hits and 10
			// name-prefix hits end the search after pass 1 with 13 items.
			for (int i = 0; i < 4 && x.size() < 12; i += 1) {
				for (RouteItem r : routes) {
					if (x.contains(r) || !r.hasAgency(filterAgency)) {
						continue;
					}
					if ((i == 0) ? Accent.starts(r.route.getId(), filterText) :
							(i == 1) ? Accent.starts(r.route.getName(), filterText) :
							(i == 2) ? Accent.includes(r.route.getId(), filterText) :
									Accent.includes(r.route.getName(), filterText)) {
						x.add(r);
					}
				}
			}
		}
		routeList.setContent(x);
	}

	public void onClick(View v) {
		if (v == backIcon) {
			getApp().back();
		}
		else if (v == findField) {
			// When the find field reports itself, its current text is taken, and the clear icon is
			// shown only for non-empty text.
			filterText = findField.getText().toString();
			clearIcon.setVisibility(filterText.isEmpty() ? GONE : VISIBLE);
			filter();
		}
		else if (v == clearIcon) {
			findField.clear();
		}
		else if (v == moreIcon) {
			// The popup builds itself in AgencyList's constructor, anchored on moreIcon.
			new AgencyList(getContext(), v);
		}
	}

	protected void onRouteItemClick(Route r) {
		getApp().addPage(new RoutePage(getContext(), r));
	}

	private class RouteItem
			extends Item {

		private Route route;

		private RouteItem(Route r) {
			route = r;
		}

		private boolean hasAgency(Agency a) {
			// A null agency matches every route.
			return a == null || route.getAgency() == a;
		}

		protected void draw(View v, Painter p) {
			p.drawIcon(route.getTypeIcon(), route.getColor());
			p.drawText(route.getId(), true, route.getColor());
			p.drawText(route.getName());
		}

		protected CharSequence getContentDescription() {
			return route.getId() + " " + route.getName();
		}

		protected void onClick(View view) {
			onRouteItemClick(route);
		}

	}

	private class AgencyList
			extends ItemList {

		private PopupDialog dialog;

		public AgencyList(Context c, View v) {
			super(c);
			List<AgencyItem> l = new ArrayList<AgencyItem>();
			for (Agency a : getApp().getDatabase().getAgencies()) {
				l.add(new AgencyItem(a));
			}
			setContent(l);
			dialog = new PopupDialog(RouteListPage.this, moreIcon, this);
		}

		private class AgencyItem
				extends Item {

			private Agency agency;

			private AgencyItem(Agency a) {
				agency = a;
			}

			protected void draw(View v, Painter p) {
				p.drawText(agency.getName());
			}

			protected CharSequence getContentDescription() {
				return agency.getName();
			}

			/**
			 * Choosing an agency closes the popup and refilters with the current text. The agency
			 * name then replaces the route count as the field hint.
			 */
			protected void onClick(View view) {
				dialog.dismiss();
				filterAgency = agency;
				RouteListPage.this.filter();
				findField.setHint(agency.getName());
			}

		}

	}


}
