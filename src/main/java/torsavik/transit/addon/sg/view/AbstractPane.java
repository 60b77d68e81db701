/*
 * Base page for panes that list stops, with a row item that draws a stop in three lines. The row
 * shows the stop code and an optional distance, then the name and the id prefix, then the ids of
 * the routes serving the stop. Tapping a row pushes a StopPane for that stop.
 */
package torsavik.transit.addon.sg.view;

import android.content.Context;
import android.view.View;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;
import torsavik.transit.view.AbstractPage;

class AbstractPane extends AbstractPage {
	
	protected class StopItem extends Item {
		private Stop stop;
		private String name, desc, id;
		/**
		 * Set only by the two-argument constructor; while it stays null, draw leaves out the
		 * right-aligned distance.
		 */
		private transient String distance;
		
		private Route[] routes;

		protected StopItem(Stop stop) {
			this.stop = stop;
			
			name = stop.getName();
			
			// The last five characters of the stop id are the stop code
			desc = stop.getId();
			// The id must be at least five characters long, or substring is given a negative index
			// and throws; for example "ABC12345" gives desc "ABC" and id "12345".
			final int i = desc.length()-5;
			id = desc.substring(i);
			desc = desc.substring(0, i);
		}
		
		public StopItem(Stop stop, String distance) {
			this(stop);
			this.distance = distance;
		}

		@Override
		protected void draw(View view, Painter painter) {
			painter.drawIcon(R.raw.ic_stop);
			// The left edge after the icon is saved so that each following line restarts at the
			// text column rather than under the icon.
			final float x = painter.getLeft();
			if (distance != null)
				painter.drawRight(distance, 13, false);
			painter.drawText(id);
			painter.newLine();
			painter.setLeft(x);
			painter.drawText(name, true);
			painter.drawText(desc);
			painter.newLine();
			painter.setLeft(x);
			// Routes are looked up once, on the first draw, and kept for later redraws; the view's
			// context must be the TransportApp to reach the database.
			if (routes == null)
				routes = stop.getRoutes(((TransportApp)view.getContext()).getDatabase());
			// Route ids are drawn in their own colours until drawText returns false, and then the
			// rest are skipped.
			for (Route route : routes)
				if (!painter.drawText(route.getId(), 13, true, route.getColor()))
					break;
		}
		
		@Override
		protected CharSequence getContentDescription() {
			return name;
		}
		
		public String getDescription() {
			return desc;
		}
		
		@Override
		protected int getHeight(int clip) {
			return rowHeight;
		}
		
		public String getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}

		@Override
		protected void onClick(View view) {
			AbstractPane.this.getApp().addPage(new StopPane(AbstractPane.this.getContext(), stop));
		}
		
	}

	/**
	 * One fixed row height, measured once for the three lines in sizes 16, 16 and 13, is shared by
	 * every stop row.
	 */
	private static final int rowHeight = Painter.get().measureHeight(16, 16, 13);
	
	public AbstractPane(Context context) {
		super(context);
	}

}
