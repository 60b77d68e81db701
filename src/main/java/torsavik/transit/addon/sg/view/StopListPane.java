/*
 * Lists every stop from the database under a header with back, find and clear controls, and the
 * find hint shows the total stop count. Each change reported by the find field shows the clear
 * icon only for a non-empty key and refilters the list. The clear icon empties the field through
 * FindField.clear.
 */
package torsavik.transit.addon.sg.view;

import android.content.Context;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.model.Stop;
import torsavik.transit.ui.FindField;
import torsavik.transit.ui.ItemList;
import torsavik.transit.util.Accent;
import torsavik.transit.view.AbstractPage;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;

public class StopListPane extends AbstractPane implements View.OnClickListener {

	private IconView	backIcon;
	private FindField findField;
	private ItemList	stopList;
	private IconView	clearIcon;
	private List<StopItem> stops;

	public StopListPane(Context context) {

		super(context);

		HeaderPane headerPane = new HeaderPane(context, new View[] {
			backIcon  = new IconView(context, R.raw.ic_back,  this),
			findField = new FindField(context, R.string.stops, this),
			clearIcon = new IconView(context, R.raw.ic_clear, this)
		});
		addView(headerPane);

		clearIcon.setVisibility(View.GONE);

		// Hint

		findField.setHint(AbstractPage.createText(
		   getResources().getString(R.string.stops),
		   " ("+NumberFormat.getIntegerInstance().format(getApp().getDatabase().getStopCount())+")",
         AbstractPage.small()));

		// List

		stopList = new ItemList(context);
		addView(stopList);

		(stops = new ArrayList<StopItem>()).clear();
		Stop stops[] = getApp().getDatabase().getStops();
		// The local array shadows the field, so the item list is reached through this.stops.
		for (final Stop stop: stops) this.stops.add(new StopItem(stop));
		stopList.setContent(this.stops);
	}

	// Filter

	private void filter(String key) {
		ItemList     l;
		List<StopItem> c;
		if (key.isEmpty()) {
			l = stopList;
			c = stops;
		}
		else {
			l = stopList;
			c = new ArrayList<StopItem>();
			String k = Accent.convert(key);
			// Five passes in falling priority: id prefix, name prefix, description prefix, then
			// name substring and description substring, each checked against the key after
			// Accent.convert. Stops already matched are skipped, so each appears once, in the
			// order of the first pass that found it. A pass starts only while fewer than 12 stops
			// are collected, so one pass can still take the total past 12.
			for (int m = 0; m < 4+1; m++) {
				if (c.size() >= 12) continue;
				for (StopItem stop: stops) {
					if (c.contains(stop)) continue;
					boolean ok =
				      m == 0 ? Accent.starts(stop.getId(), k) :
				      m == 1 ? Accent.starts(stop.getName(), k) :
				      m == 2 ? Accent.starts(stop.getDescription(), k) :
				      m == 3 ? Accent.includes(stop.getName(), k) :
				            Accent.includes(stop.getDescription(), k);
					if (ok) c.add(stop);
				}
			}
		}
		l.setContent(c);
	}

	// On Click

	@Override
	public void onClick(View v) {

		// Back

		if (v == backIcon) getApp().back();

		// Find Field

		else if (v == findField) {
			String key = findField.getText().toString();
			clearIcon.setVisibility(key.isEmpty() ? View.GONE : View.VISIBLE);
			filter(key);
		}

		// Clear Icon

		else if (v == clearIcon) {
			findField.clear();
		}
	}
}
