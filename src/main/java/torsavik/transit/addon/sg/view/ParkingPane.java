/*
 * Parking page that, on each refresh, starts a background fetch of all car parks and registers for
 * location fixes at the same time. Whichever of the two arrives second, updateItems combines them:
 * it updates each car park's distance from the latest fix, sorts the rows and shows them. The
 * spinner ends only when the list is loaded and the latest fix is accurate, or when the fetch
 * fails. The fields locate, accurate and items hold this shared state, and update resets all
 * three.
 */
package torsavik.transit.addon.sg.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.addon.sg.net.Parking;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Locate;
import torsavik.transit.view.AbstractPage;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.Style;
import torsavik.util.LocationClient;

public class ParkingPane extends AbstractPage implements LocationClient.Listener, View.OnClickListener {
	
	static class ParkItem extends Item implements Comparable<ParkItem> {
		
		/**
		 * Indexed in parallel with ids in draw: 0 is truck, 1 is scooter and 2 is car.
		 */
		private static final int[] icons = { R.raw.ic_truck, R.raw.ic_scooter, R.raw.ic_car };
		/**
		 * A half-transparent foreground colour marks a vehicle type that has no free spaces.
		 */
		private static final int gray = Style.getTransparent(Style.fg, 128);
		private static final int rowHeight = Painter.get().measureHeight(16, 13);

		private Parking parking;

		private ParkItem(Parking p) {
			parking = p;
		}

		@Override
		public int compareTo(ParkItem another) {
			return parking.compareTo(another.parking);
		}
		
		private void updateDistance(LocationClient locate) {
			parking.updateDistance(locate);
		}

		@Override
		protected void draw(View view, Painter painter) {
			painter.drawIcon(parking.isShelter() ? R.raw.ic_store : R.raw.ic_parking);
			final float x = painter.getLeft();
			int idCount = 0;
			int[] ids = { parking.getTruck(), parking.getScooter(), parking.getCar() };
			// Goes through car, then scooter, then truck; a count of -1 hides that type, and every
			// shown type after the first is preceded by a bullet. For example, truck -1, scooter 0
			// and car 5 draw the car icon with 5, a bullet, and a grey scooter icon.
			for (int i = 2; i >= 0; i--) {
				final int count = ids[i];
				if (count == -1)
					continue;
				if (idCount++ > 0)
					painter.drawRight("\u2022");
				painter.drawRightIcon(icons[i], count > 0 ? Style.fg : gray);
				if (count > 0)
					painter.drawRight(String.valueOf(count), true);
			}
			painter.drawText(parking.getArea(), true);
			painter.drawText(parking.getDevelopment());
			painter.newLine();
			painter.setLeft(x);
			painter.drawRight(Locate.format(parking.getDistance()), 13, false);
			painter.drawText(parking.getId(), 13, true);
			painter.drawText(parking.getAgency(), 13);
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

	/**
	 * Whether the latest fix was accurate; it decides when end runs and whether setEnabled
	 * registers for location again.
	 */
	private boolean accurate;
	private IconView backIcon, refreshIcon;
	private List<ParkItem> items;
	private ItemList listView;
	private LocationClient locate;
	private ProgressBar progressBar;

	public ParkingPane(Context context) {
		super(context);
		backIcon = new IconView(context, R.raw.ic_back, this);
		addView(new HeaderPane(context,
				backIcon,
				createHeaderTitle(R.string.parking),
				progressBar = HeaderPane.createProgressBar(context),
				refreshIcon = new IconView(context, R.raw.ic_refresh, this)));
		listView = new ItemList(context);
		addView(listView);
		update();
	}
	
	private void end() {
		// Ends the loading state after a successful load with an accurate fix, or after a failed
		// fetch.
		progressBar.setVisibility(View.GONE);
		refreshIcon.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View view) {
		if (view == backIcon)
			getApp().back();
		else if (view == refreshIcon)
			update();	
	}
	
	private void process(List<Parking> plist) {
		// Each fetch result replaces the rows entirely.
		items = new ArrayList<ParkItem>();
		for (Parking p : plist)
			items.add(new ParkItem(p));
		// This covers the list arriving after an accurate fix; onLocationChanged covers the
		// opposite order.
		if (updateItems() && accurate)
			end();
	}

	@Override
	public void onLocationChanged(final LocationClient locate, boolean accurate) {
		this.locate = locate;
		// Every fix is kept, but the rows change only once the list has loaded; before that,
		// process picks up the stored fix.
		this.accurate = accurate;
		if (updateItems() && accurate)
			end();
	}
	
	private void update() {
		progressBar.setVisibility(View.VISIBLE);
		refreshIcon.setVisibility(View.GONE);
		// Resetting all three fields keeps a fix or a list from the previous refresh from being
		// mixed into this one.
		locate = null;
		accurate = false;
		items = null;
		getApp().getLocate().add(this);

		new AsyncTask<Void, Void, Void>() {
			
			private Throwable exc;
			private List<Parking> parkings;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					parkings = Parking.list();
				} catch (Throwable t) {
					exc = t;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (exc != null) {
					Toast.makeText(getContext(), exc.toString(), Toast.LENGTH_LONG).show();
					end();
				} else
					process(parkings);
			}
			
		}.execute();
	}
	
	private boolean updateItems() {
		// Returns false while the list has not arrived, so neither caller ends the spinner yet.
		if (items == null)
			return false;
		
		// With no fix yet, the rows are shown unsorted, in fetch order, and without fresh
		// distances.
		if (locate != null) {
			for (ParkItem item : items) 
				item.updateDistance(locate);
			// Sorting happens after the distances are updated, so Parking.compareTo sees the
			// values for the latest fix.
			Collections.sort(items);
		}
		listView.setContent(items);
		
		return true;
	}
	
	@Override
	public void setEnabled(boolean val) {
		super.setEnabled(val);
		// When disabled the pane stops listening; when enabled again it resumes only if no
		// accurate fix has arrived since the last refresh.
		if (!val)
			getApp().getLocate().remove(this);
		else if (!accurate)
			getApp().getLocate().add(this);
	}
	
}
