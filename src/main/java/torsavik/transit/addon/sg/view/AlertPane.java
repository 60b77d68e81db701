/*
 * Status page that fetches the alert list once, on a background thread, when it is built, and
 * shows a progress bar in the header until the fetch ends. On success each alert becomes a
 * non-clickable row that draws the alert's toString; on failure the exception text is shown
 * instead of rows. There is no refresh, so a new fetch needs a new AlertPane.
 */
package torsavik.transit.addon.sg.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.addon.sg.net.Alert;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.transit.view.AbstractPage;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.TextWidget;

public class AlertPane extends AbstractPage implements View.OnClickListener {
	
	static class AlertItem extends Item {
		
		private Alert alert;

		private AlertItem(Alert p) {
			alert = p;
		}

		@Override
		protected void draw(View view, Painter painter) {
			painter.drawText(alert.toString());
		}
		
		@Override
		protected boolean isClickable() {
			return false;
		}

	}
	
	private IconView backIcon;
	
	private ItemList listView;
	
	private ProgressBar progressBar;

	public AlertPane(Context context) {
		super(context);
		backIcon = new IconView(context, R.raw.ic_back, this);
		addView(new HeaderPane(context,
				backIcon,
				createHeaderTitle(R.string.status),
				progressBar = HeaderPane.createProgressBar(context)));
		listView = new ItemList(context);
		addView(listView);
		
		progressBar.setVisibility(View.VISIBLE);
		// Every Throwable is caught in doInBackground and kept in a field, so a failure is
		// reported on the UI thread in onPostExecute rather than lost on the worker thread.
		new AsyncTask<Void, Void, Void>() {
			
			private List<Alert> alerts;
			private Throwable exc;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					alerts = Alert.list();
				} catch (Throwable t) {
					exc = t;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				progressBar.setVisibility(View.GONE);
				if (exc != null) {
					// Index 1 puts the error text just after the header, which was added first,
					// and above the empty list.
					addView(new TextWidget(getContext()).setContent(exc.toString()).setPadding(), 1);
				} else {
					process(alerts);
				}
			}
			
		}.execute();
	}
	
	private void process(List<Alert> plist) {
		final List<Item> list = new ArrayList<Item>();
		for (Alert p : plist)
			list.add(new AlertItem(p));
		listView.setContent(list);
	}

	@Override
	public void onClick(View view) {
		if (view == backIcon)
			getApp().back();
	}
	
}
