/*
 * Lets the user pick a departure and an arrival stop group, and shows the resulting Plan in the
 * inherited content area. Each StopRow keeps its chosen group. A row is filled from the
 * autocomplete list or the map page, or emptied by its clear icon. Each selection calls updated(),
 * which builds a Plan once an arrival and some departure exist. While no departure is chosen, the
 * stops found near the latest new location fix serve as the departure. The page listens for
 * location updates while enabled, and both fields share one lazily built list of stop items.
 */
package torsavik.transit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.model.Plan;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.ui.CompleteField;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.MapWidget;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Accent;
import torsavik.transit.util.Locate;
import torsavik.ui.Icon;
import torsavik.ui.IconView;
import torsavik.ui.Style;
import torsavik.ui.Text;
import torsavik.util.LocationClient;

class PlanEditPage
		extends PlanPage
		implements LocationClient.Listener {

	private StopRow fromField;
	private StopRow toField;

	/**
	 * Stops near the last new location fix, or null when none were found; it serves as the
	 * departure while fromField has no group.
	 */
	private Stop.Group nears;
	/**
	 * Every stop group as a list item, shared by both fields' searches; null until the first
	 * search.
	 */
	private transient List<StopItem> stops;

	public PlanEditPage(Context c) {
		// A null plan makes PlanPage hide its favorite icon and leave the content empty until
		// updated() supplies a plan.
		super(c, null);
		fromField = new StopRow(c, R.string.departure, true);
		// Indexes 1 and 2 place the two rows between the header at index 0 and the scrolling
		// content that PlanPage added after it.
		addView(fromField, 1);
		toField = new StopRow(c, R.string.arrival, false);
		addView(toField, 2);
		toField.requestFieldFocus();
		// Listening starts here and is paired with removal in setEnabled(false).
		getApp().getLocate().add(this);
	}

	/**
	 * Called with the row that changed, or with null after a location fix, so focus moves to the
	 * arrival field only after a departure pick that leaves the arrival empty.
	 */
	private void updated(StopRow sf) {
		if (sf == fromField && toField.group == null) {
			toField.focusField();
		}
		// Needs an arrival plus either a chosen departure or nearby stops; otherwise the title and
		// plan already shown stay as they are.
		if ((nears == null && fromField.group == null)
				|| toField.group == null) {
			return;
		}
		// The title reads departure name, arrow, arrival name; a location icon takes the place of
		// the name when the nearby stops are used.
		Text s = new Text();
		Context c = getContext();
		if (fromField.group != null) {
			s.addText(fromField.group.getName());
		}
		else {
			s.addIcon(c, R.raw.ic_location);
		}
		s.addText(" ").addIcon(c, R.raw.ic_to)
			.addText(" ").addText(toField.group.getName());

		// A chosen departure always wins over the nearby stops.
		Plan p = new Plan(c, getApp().getDatabase(),
				(fromField.group != null) ? fromField.group : nears,
				toField.group);
		update(s, p);
	}

	@Override
	public void onLocationChanged(LocationClient c, boolean isNew) {
		if (isNew) { // AUTO-NEAR ON GPS
			// Repeated fixes (isNew false) are ignored, and longitude is passed before latitude.
			Stop[] ss = getApp().getDatabase()
					.findNearbyStops(c.getLongitude(), c.getLatitude(), 24, 600);
			nears = new Stop.Group(ss);
			// An empty result clears nears but leaves the fields and any plan already shown
			// unchanged.
			if (nears.isEmpty()) {
				nears = null;
			}
			else {
				fromField.field.setHint(new Text() // SHOW GPS SELECTION
					.addIcon(getContext(), R.raw.ic_location).addText(" ")
					.addText(nears.getName()));
				updated(null);
			}
		}
	}

	@Override
	public void setEnabled(boolean x) {
		super.setEnabled(x);
		// Drops the cached stop items; search() rebuilds them on the next query. Location updates
		// stop while the page is disabled and start again when it is enabled.
		if (!x) {
			stops = null;
			getApp().getLocate().remove(this);
		}
		else {
			getApp().getLocate().add(this);
		}
	}

	/**
	 * One input row: the completion field with a clear icon and a map icon at its end. The clear
	 * icon is visible only while a group is chosen, and the map icon only while none is.
	 */
	private class StopRow
			extends FrameLayout
			implements View.OnClickListener {

		private StopField field;
		private IconView clearIcon;
		private IconView mapIcon;
		private int hintId;
		private Stop.Group group;
		private float lon;
		private float lat;

		@SuppressLint("InlinedApi")
		public StopRow(Context c, int hintId, boolean first) {
			super(c);
			this.hintId = hintId;
			field = new StopField(c, hintId, first);
			addView(field);
			// Both icons share these params and occupy the same end-aligned spot, which works
			// because only one of them is visible at a time.
			FrameLayout.LayoutParams ps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.END
			);
			clearIcon = new IconView(c, R.raw.ic_clear, this);
			addView(clearIcon, ps);
			clearIcon.setVisibility(GONE);
			mapIcon = new IconView(c, R.raw.ic_map, this);
			addView(mapIcon, ps);
		}

		private void focusField() {
			field.run();
		}

		private void requestFieldFocus() {
			field.requestFieldFocus();
		}

		/**
		 * Resetting the hint to hintId replaces the location hint that onLocationChanged may have
		 * put on the departure field, before updated() is told of the change.
		 */
		private void setLocation(Stop.Group group, float lon, float lat) {
			this.group = group;
			this.lon = lon;
			this.lat = lat;
			field.setContent(group.getName());
			field.setHint(hintId);
			clearIcon.setVisibility(VISIBLE);
			mapIcon.setVisibility(GONE);
			updated(this);
		}

		/**
		 * x and y come from the map centre; when no stops are found near them, the row keeps its
		 * previous selection.
		 */
		private void setMapLocation(float x, float y) {
			Stop.Group gsp = new Stop.Group(getApp().getDatabase()
					.findNearbyStops(x, y, 24, 600));
			if (!gsp.isEmpty()) {
				setLocation(gsp, x, y);
			}
		}

		private void setStopLocation(Stop.Group s) {
			// Stops picked from the list carry no coordinates, so lon and lat are stored as zero.
			setLocation(s, 0f, 0f);
		}

		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			// MapPage is an inner class of this row, so its OK button writes back to this row
			// whichever field has focus.
			if (v == mapIcon) {
				field.requestFocus();
				getApp().addPage(new MapPage(getContext()));
			}
			if (v == clearIcon) {
				group = null;
				lon = 0f;
				lat = 0f;
				clearIcon.setVisibility(GONE);
				mapIcon.setVisibility(VISIBLE);
				field.setContent(null);
				field.requestFocus();
			}
		}

		private class StopField
				extends CompleteField<StopItem> {

			/**
			 * Chooses which way the node beside the text is drawn: true for the departure row,
			 * false for the arrival row.
			 */
			private final boolean first;

			private StopField(Context context, int hintId, boolean x) {
				super(context, hintId);
				first = x;
				// The left padding leaves g on each side of the node width free, which is where
				// onDraw paints the node.
				int u = PlanEditPage.this.g
						+ Painter.get().getNodeWidth() + PlanEditPage.this.g;
				setPadding(u, PlanEditPage.this.g,
						0, PlanEditPage.this.g
				);
			}

			protected View getItemView(View v, StopItem item) {
				return item.getView(getContext(), v);
			}

			protected void onSelected(StopItem i) {
				setStopLocation(i.group);
			}

			/**
			 * Matches in two passes: names that start with the query, then names that contain it,
			 * skipping items already added. The cap of 12 is checked only between passes, so one
			 * pass can exceed it. For example, if pass 0 finds 5 names, pass 1 may still add any
			 * number of further names that contain the query.
			 */
			protected List<StopItem> search(String x) {
				if (stops == null) {
					stops = new ArrayList<StopItem>();
					for (Stop.Group g : Stop.Group
							.get(getApp().getDatabase().getStops())) {
						stops.add(new StopItem(g));
					}
				}
				List<StopItem> l = new ArrayList<StopItem>();
				// Only the query goes through Accent.convert; names are handed to Accent.starts
				// and Accent.includes unchanged.
				x = Accent.convert(x);
				for (int i = 0; i < 2 && l.size() < 12; i += 1) {
					for (StopItem si : stops) {
						if (l.contains(si)) {
							continue;
						}
						String nm = si.group.getName();
						if (i == 0 && !Accent.starts(nm, x)
								|| i == 1 && !Accent.includes(nm, x)) {
							continue;
						}
						l.add(si);
					}
				}
				return l;
			}

			protected void onSearch(String q) {
			}

			protected void onDraw(Canvas cs) {
				// Shifting by the scroll offset keeps the node fixed while the text scrolls
				// horizontally; the shift is undone before the text is drawn.
				int dx = getScrollX();
				if (dx != 0) {
					cs.translate(dx, 0);
				}
				Painter p = Painter.get(this, cs);
				int c = Style.get().getColor(170);
				// The departure and arrival rows pass the colour and zero in opposite end slots,
				// so their nodes are drawn as mirror images.
				p.drawNode((first) ? 0 : c, c, (first) ? c : 0);
				if (dx != 0) {
					cs.translate(-dx, 0);
				}
				super.onDraw(cs);
			}
		}

		/**
		 * Full-screen map picker for this row: the user pans the map under a marker fixed at its
		 * centre, and OK takes that centre as the location.
		 */
		private class MapPage
				extends AbstractPage
				implements View.OnClickListener {

			class FindMap
					extends MapWidget {

				private final Paint paint;
				private final Icon icon;
				private float x;
				private float y;

				private FindMap(Context c) {
					super(c);
					icon = Icon.get(c, R.raw.ic_stop, MapPage.this.scale(24));
					paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setColor(Style.get().getColor(170));
				}

				public void draw(Canvas cs) {
					super.draw(cs);
					cs.translate(x, y);
					// The icon is a path drawn at the centre computed in onLayout, and the canvas
					// is shifted back afterwards.
					cs.drawPath(icon, paint);
					cs.translate(-x, -y);
				}

				@Override
				protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
					super.onLayout(changed, left, top, right, bottom);
					// The centre is recomputed on every layout, so the marker stays in the middle
					// of the view after a resize.
					x = (right - left) / 2.0f;
					y = (bottom - top) / 2.0f;
				}
			}

			private FindMap mapView;
			private Button okButton;
			private Button cancelButton;

			private MapPage(Context c) {
				super(c);
				FrameLayout fl = new FrameLayout(c);
				mapView = new FindMap(c);
				mapView.setEnabled(true);
				LocationClient lc = getApp().getLocate();
				// Without a location fix the map keeps its default view.
				if (lc.hasLocation()) {
					mapView.clear(
						Locate.toX(lc.getLongitude()),
						Locate.toY(lc.getLatitude()));
				}
				fl.addView(mapView);
				LinearLayout b = new LinearLayout(c);
				b.setPadding(0, g, 0, g);
				b.setGravity(Gravity.CENTER_HORIZONTAL);
				okButton = createButton(android.R.string.ok);
				b.addView(okButton);
				cancelButton = createButton(android.R.string.cancel);
				b.addView(cancelButton);
				// The button bar overlays the bottom of the map inside the same FrameLayout.
				fl.addView(b, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
				addView(fl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}

			private Button createButton(int id) {
				Button b = new Button(getContext());
				b.setText(id);
				b.setOnClickListener(this);
				return b;
			}

			@Override
			public void onClick(View button) {
				// OK applies the centre when the map reports one and then goes back; Cancel only
				// goes back; any other view is ignored.
				if (button == okButton) {
					float[] p = mapView.getCenter();
					if (p != null) {
						setMapLocation(p[0], p[1]);
					}
				}
				else if (button != cancelButton) {
					return;
				}
				getApp().back();
			}

		}

	}

	/**
	 * List entry for one stop group; its routes are loaded on the first init() and kept.
	 */
	private class StopItem
			extends Item {

		private final Stop.Group group;
		private transient Route[] routes;

		private StopItem(Stop.Group g) {
			group = g;
		}

		protected void init() {
			if (routes == null) {
				routes = group.getRoutes(getApp().getDatabase());
			}
		}

		/**
		 * The item is not clickable itself; picks reach onSelected through the completion field.
		 */
		protected boolean isClickable() {
			return false;
		}

		protected void draw(View v, Painter p) {
			p.drawText(group.getName());
			// Relies on init() having filled routes. Route ids are drawn after the name until the
			// painter returns false, which ends the row.
			for (Route r : routes) {
				if (!p.drawText(r.getId(), 13, true, r.getColor())) {
					break;
				}
			}
		}

	}

}
