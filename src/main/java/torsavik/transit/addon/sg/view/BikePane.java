/*
 * Bicycle page that waits for an accurate location fix and then fetches the nearby bicycle parking
 * list for that location on a background thread. Each entry becomes a non-clickable row with an
 * icon, an optional count, an optional type label and the distance. The refresh icon and
 * setEnabled both go through the shared locate field, whose null value means no accurate fix has
 * been used since the last refresh.
 */
package torsavik.transit.addon.sg.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.addon.sg.net.Bike;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Locate;
import torsavik.transit.view.AbstractPage;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.util.LocationClient;

public class BikePane extends AbstractPage implements LocationClient.Listener, View.OnClickListener {
	
	static class BikeItem extends Item {
		
		/**
		 * Indexed by bike.getType(); the type -1 draws no label, so any other type must be 0 or 1.
		 */
		private static final String[] types = { "Yellow Box", "Racks" };
		/**
		 * Two lines per row, sized 16 and 13.
		 */
		private static final int rowHeight = Painter.get().measureHeight(16, 13);
		
		private Bike bike;

		private BikeItem(Bike b) {
			bike = b;
		}

		@Override
		protected void draw(View view, Painter painter) {
			painter.drawIcon(bike.isShelter() ? R.raw.ic_store : R.raw.ic_bike);
			final float x = painter.getLeft();
			final int count = bike.getCount();
			// The count is drawn only when it is positive, so a zero count leaves the right side
			// empty.
			if (count > 0)
				painter.drawRight(String.valueOf(count), true);
			painter.drawText(bike.getDescription(), true);
			painter.newLine();
			painter.setLeft(x);
			final int type = bike.getType();
			if (type != -1)
				painter.drawText(types[type], 13);
			painter.drawRight(Locate.format(bike.getDistance()), 13, false);
		}
		
		@Override
		protected int getHeight(int clip) {
			return rowHeight;
		}

		@Override
		protected boolean isClickable() {
			return false;
		}

	}

	private IconView backIcon, refreshIcon;
	
	private ItemList listView;
	
	private LocationClient locate;
	
	private ProgressBar progressBar;

	public BikePane(Context context) {
		super(context);
		backIcon = new IconView(context, R.raw.ic_back, this);
		addView(new HeaderPane(context,
				backIcon,
				createHeaderTitle(R.string.bicycle),
				progressBar = HeaderPane.createProgressBar(context),
				refreshIcon = new IconView(context, R.raw.ic_refresh, this)));
		listView = new ItemList(context);
		addView(listView);
		update();
	}
	
	private void process(List<Bike> plist) {
		final List<Item> list = new ArrayList<Item>();
		for (Bike p : plist)
			list.add(new BikeItem(p));
		listView.setContent(list);
	}
	
	/**
	 * Clearing locate marks the data as outdated, so setEnabled re-registers while no accurate fix
	 * has arrived; the fetch itself starts only in onLocationChanged.
	 */
	private void update() {
		progressBar.setVisibility(View.VISIBLE);
		refreshIcon.setVisibility(View.GONE);
		locate = null;
		getApp().getLocate().add(this);
	}

	@Override
	public void onClick(View view) {
		if (view == backIcon)
			getApp().back();
		else if (view == refreshIcon)
			update();	
	}

	@Override
	public void onLocationChanged(final LocationClient locate, boolean accurate) {
		// Inaccurate fixes are ignored, while each accurate fix starts its own fetch.
		if (!accurate)
			return;
		// Storing the fix tells setEnabled that data has been requested, so it does not register
		// for location again.
		this.locate = locate;
		new AsyncTask<Void, Void, Void>() {
			
			private List<Bike> bikes;
			private Throwable exc;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					bikes = Bike.list(BikePane.this.locate);
				} catch (Throwable t) {
					exc = t;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				progressBar.setVisibility(View.GONE);
				refreshIcon.setVisibility(View.VISIBLE);
				if (exc != null)
					Toast.makeText(getContext(), exc.toString(), Toast.LENGTH_LONG).show();
				else
					process(bikes);
			}
			
		}.execute();
	}
	
	@Override
	public void setEnabled(boolean val) {
		super.setEnabled(val);
		if (!val)
			getApp().getLocate().remove(this);
		else if (locate == null)
			getApp().getLocate().add(this);
	}

}
