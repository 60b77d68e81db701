/*
 * Nearby page that lists the stops closest to the current location, each row giving its distance,
 * and rebuilds the list as location fixes arrive. The header spinner runs until an accurate fix
 * comes in, and the refresh icon restarts that wait. The last result is kept in nearby so that a
 * fix that yields the same stops leaves the rows untouched. An ad banner always sits below the
 * list.
 */
package torsavik.transit.addon.sg.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import torsavik.transit.R;
import torsavik.transit.model.Database;
import torsavik.transit.model.Stop;
import torsavik.transit.util.Locate;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.ScrollWidget;
import torsavik.util.LocationClient;

public class NearbyPane extends AbstractPane implements LocationClient.Listener, View.OnClickListener {
	
	private IconView backIcon;
	private LinearLayout content;
	private ProgressBar progressBar;
	private IconView refreshIcon;
	private transient Stop[] nearby;

	public NearbyPane(Context context) {
		super(context);
		
		addView(new HeaderPane(context,
				backIcon = new IconView(context, R.raw.ic_back, this),
				createHeaderTitle(R.string.nearby),
				progressBar = HeaderPane.createProgressBar(context),
				refreshIcon = new IconView(context, R.raw.ic_refresh, this)));
		// The spinner stays visible until the first accurate fix; setEnabled uses that visibility
		// to decide whether to listen for location again.
		progressBar.setVisibility(View.VISIBLE);
		refreshIcon.setVisibility(View.GONE);
		
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.addView(content);
		view.addView(createFill());
		view.addView(getApp().getAd().createBanner());
		addView(new ScrollWidget(context, view));
		
		getApp().getLocate().add(this);
	}
	
	@Override
	public void onClick(View view) {
		if (view == backIcon)
			getApp().back();
		else if (view == refreshIcon) {
			progressBar.setVisibility(View.VISIBLE);
			refreshIcon.setVisibility(View.GONE);
			// Clearing the last result makes the next fix rebuild the rows even if the same stops
			// come back, so the distances are refreshed.
			nearby = null;
			getApp().getLocate().add(this);
		}
	}

	@Override
	public void onLocationChanged(LocationClient locate, boolean accurate) {
		// Inaccurate fixes still update the list; only an accurate one ends the spinner.
		if (accurate) {
			progressBar.setVisibility(View.GONE);
			refreshIcon.setVisibility(View.VISIBLE);
		}
		Database db = getApp().getDatabase();
		final float x = locate.getLongitude(), y = locate.getLatitude();
		// Longitude is passed as x and latitude as y, and the same pair is used below for each
		// stop's distance.
		final Stop[] nearby2 = db.findNearbyStops(x, y, 24, 0);
		
		// Skip rebuilding the list when the nearby stops are unchanged
		boolean match = nearby != null && nearby.length == nearby2.length;
		// Stops are compared by reference, so a match needs the same Stop objects in the same
		// order, for example three identical instances in both arrays.
		if (match) {
			for (int i = 0; i < nearby.length; i++)
				if (nearby[i] != nearby2[i]) {
					match = false;
					break;
				}
		}
		// The new result is stored even on a match, so the next fix is compared against the latest
		// one.
		nearby = nearby2;
		if (match)
			return;
		
		content.removeAllViews();
		for (Stop stop : nearby)
			content.addView(new StopItem(stop, Locate.format(db.getStopDistance(
					stop.getIndex(), x, y))).getView(getContext()));
	}
	
	@Override
	public void setEnabled(boolean val) {
		super.setEnabled(val);
		if (!val)
			getApp().getLocate().remove(this);
		else if (progressBar.getVisibility() == View.VISIBLE)
			getApp().getLocate().add(this);
	}

}
