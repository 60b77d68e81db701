/*
 * Builds a live page for one section of a route, running from one stop to another. The constructor
 * loads the trips of this section and of each related section once. It then lays out four groups
 * of rows in order: the start table, related sections that have recent trips, the time table, and
 * related sections without recent trips. The section's own trips are also handed to
 * TransportWidget. A Ticker, created last, drives tick, which refreshes the content and each
 * related start row; setEnabled pauses and resumes the ticker.
 */
package torsavik.transit.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.TransportWidget;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.model.Trip;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Ticker;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.ScrollWidget;
import torsavik.ui.Separator;
import torsavik.ui.Text;

class SectionPage extends AbstractPage implements Ticker.Listener, View.OnClickListener {

	private IconView backIcon;
	private LinearLayout content;
	
	private Ticker ticker;

	
	public SectionPage(Context context, Route.Section section) {
		super(context);
		Text name = new Text().addText(section.getFrom().getName()).addText(" ")
							  .addIcon(context, R.raw.ic_to).addText(" ")
							  .addText(section.getTo().getName());
		addView(new HeaderPane(context, backIcon = new IconView(context, R.raw.ic_back, this),
									    createHeaderTitle(name),
									    new FavoriteIcon(section)));
		
		Database db = getApp().getDatabase();
		Trip.Group trips = section.getTrips(db);
		// Whether the section has any trips at all; this one flag decides both the start table and
		// the time table below.
		boolean isRecent = !trips.isEmpty();
		
		List<Route.Section> sections = section.getSections(db);
		// Filled in the same order as sections, so index i in both lists refers to the same
		// section.
		List<Trip.Group> sectionTrips = new ArrayList<Trip.Group>();
		for (Route.Section s : sections)
			sectionTrips.add(s.getTrips(db));
		
		
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		
		if (isRecent)
			content.addView(new StartTable(context, trips, true));
		
		int sectionsSize = sections.size();
		// n counts the rows added by this pass, so a separator goes only before the first one; if
		// no section matches, no separator is added.
		for (int i = 0, n = 0; i < sectionsSize; i++)
			if (sectionTrips.get(i).isRecent()) {
				if (n++ == 0)
					content.addView(new Separator(context));
				content.addView(new RouteStartItem(sectionTrips.get(i), sections.get(i)).getView(context));
			}
		
		if (isRecent) {
			content.addView(new Separator(context));
			content.addView(new TimeTable(context, trips));
		}
		
		// The complementary pass: sections whose trips are not recent go after the time table as
		// plain route rows.
		for (int i = 0, n = 0, j = sections.size(); i < j; i++)
			if (!sectionTrips.get(i).isRecent()) {
				if (n++ == 0)
					content.addView(new Separator(context));
				content.addView(new RouteItem(sections.get(i)).getView(context));
			}
		
		
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.addView(content);
		box.addView(createFill());
		box.addView(getApp().getAd().createBanner());
		addView(new ScrollWidget(context, box));

		
		// Only this section's own trips are passed, not those of the related sections.
		TransportWidget.set(context, db, trips);

		// The field stays null until the constructor's last step, which is why setEnabled checks
		// it first.
		ticker = new Ticker(context, this);
	}

	
	@Override
	public void onClick(View view) {
		if (view == backIcon)
			getApp().back();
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
		tick(content, time);

		// Rows holding a RouteStartItem also need their own tick with their view; other rows are
		// handled only by the call above.
		for (int i = 0, j = content.getChildCount(); i < j; i++) {
			View view = content.getChildAt(i);
			RouteStartItem startItem = Item.getItem(view, RouteStartItem.class);
			if (startItem != null)
				startItem.tick(time, view);
		}
	}
	
	
	private class RouteStartItem extends StartItem {

		private RouteStartItem(Trip.Group trips, Route.Section section) {
			// A time of 0 is passed, as StopPage does when it shows the current time.
			super(trips, 0);
			this.section = section;
		}

		private Route.Section section;
		
		@Override
		protected void onClick(View view) {
			// Opens the route page limited to this section's two end stops.
			SectionPage.this.getApp().addPage(new RoutePage(SectionPage.this.getContext(), section.getRoute(),
					section.getFrom(), section.getTo()));
		}
	}
	
	private class RouteItem extends Item {

		private RouteItem(Route.Section section) {
			this.section = section;
		}
		
		private Route.Section section;
		
		@Override
		protected void draw(View view, Painter painter) {
			Route route = section.getRoute();
			painter.drawIcon(route.getTypeIcon(), route.getColor());
			painter.drawText(route.getId(), true, route.getColor());
			painter.drawText(route.getName());
		}
		
		@Override
		protected void onClick(View view) {
			SectionPage.this.getApp().addPage(new RoutePage(SectionPage.this.getContext(), section.getRoute(),
					section.getFrom(), section.getTo()));
		}
	}
}
