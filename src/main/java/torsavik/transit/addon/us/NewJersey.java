/*
 * Adds a status page that merges service advisories from three RSS feeds: rail, bus and light
 * rail. progressWork calls load once per feed with a type number, and each call appends
 * StatusItems built from the feed's channel items. The whole list is then sorted newest first.
 * Each item shows an icon chosen from its type, its publication time, its title and its rich-text
 * description.
 */
package torsavik.transit.addon.us;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.AddOn;
import torsavik.transit.addon.DownloadPage;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;

public class NewJersey extends AddOn {

	@Override
	public int[] getMenus() {
		return new int[] { R.raw.ic_status, R.string.status };
	}

	@Override
	public void onMenuPressed(TransportApp app, int menuId) {
		if (menuId == R.raw.ic_status) {
			app.addPage(new StatusPage(app));
		}
	}

	private static class StatusPage extends DownloadPage<StatusPage.StatusItem> {

		private StatusPage(Context context) {
			super(context, R.string.status, "newjersey-status");
		}

		@SuppressLint("SimpleDateFormat")
		private void load(String url, final int type, List<StatusItem> items) throws IOException, ParseException, ParserConfigurationException, SAXException {
			InputStream in = new BufferedInputStream(new URL(url).openStream());
			// Locale.ENGLISH makes month abbreviations and AM/PM markers parse the same whatever
			// the device locale is.
			DateFormat format = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);

			try {
				for (org.w3c.dom.Node node : getNodes(getNode(loadXml(in), "channel"), "item")) {
					String title = getText(node, "title");
					String date = getText(node, "pubDate");

					// A title that only repeats the date is dropped. A title ending in " - " plus
					// the date has that suffix cut: "Delays" (6) + " - " (3) + a 24-character date
					// is 33 long, and 33 - 24 - 3 = 6 keeps "Delays".
					if (title.equals(date)) {
						title = null;
					} else if (title.endsWith(" - " + date)) {
						title = title.substring(0, title.length() - date.length() - 3);
					}

					// format.parse throws ParseException on a date that does not fit the pattern,
					// which aborts the whole download; the time is kept in milliseconds.
					items.add(new StatusItem(type, title, format.parse(date).getTime(), getText(node, "link"), getText(node, "description")));
				}
			} finally {
				in.close();
			}
		}

		private static class StatusItem extends Item implements Comparable<StatusItem>, Serializable {

			private int iconId;
			private String title;
			private String text;
			private long time;

			private StatusItem(int type, String title, long time, String url, String text) {
				// Type 0 is rail, 1 is bus and any other value is tram, matching the numbers
				// passed in progressWork.
				this.iconId = type == 0 ? R.raw.ic_rail : (type == 1 ? R.raw.ic_bus : R.raw.ic_tram);
				this.title = title;
				this.time = time;
				this.text = text;
			}

			@Override
			public int compareTo(StatusItem item) {
				// The comparison is reversed so that Collections.sort puts the latest time first.
				return item.time == time ? 0 : (item.time > time ? 1 : -1);
			}

			@Override
			protected void draw(View view, Painter p) {
				p.drawIcon(iconId);
				p.drawRight(format(time), 13, false);
				p.drawText(title, true);
				p.drawRichText(text, false);
			}

			@Override
			protected int getHeight(int width) {
				// Height is a fixed line measure plus the wrapped description, mirroring what draw
				// lays out.
				return measureHeight(16) + measureRichHeight(width, text, false);
			}

			@Override
			protected boolean isClickable() {
				return false;
			}
		}

		@Override
		protected List<StatusItem> progressWork() throws IOException, ParseException, ParserConfigurationException, SAXException {
			List<StatusItem> items = new ArrayList<StatusItem>();

			// Feeds are read one after another; an exception in any of them ends progressWork with
			// no list returned.
			load("https://www.njtransit.com/rss/RailAdvisories_feed.xml", 0, items);
			load("https://www.njtransit.com/rss/BusAdvisories_feed.xml", 1, items);
			load("https://www.njtransit.com/rss/LightRailAdvisories_feed.xml", 2, items);

			Collections.sort(items);
			return items;
		}
	}
}
