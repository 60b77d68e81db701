/*
 * Adds a status page listing current subway and bus service alerts from two XML status feeds.
 * progressWork walks each feed down to its PtSituationElement nodes and turns each one into a
 * StatusItem. An item holds a cleaned summary and detail text, creation and publication-window
 * times in epoch seconds, and the deduplicated line names it affects. All items are then sorted
 * newest first. Tapping an item that has detail text toggles between summary and detail.
 */
package torsavik.transit.addon.us;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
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

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.AddOn;
import torsavik.transit.addon.DownloadPage;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;
import torsavik.ui.Style;

public class NewYork extends AddOn {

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
		/**
		 * Shared parser used by getDate, created on first use.
		 */
		private static DateFormat format;

		private StatusPage(Context context) {
			super(context, R.string.status, "newyork-status");
		}

		private static String clean(String text) {
			// Html.fromHtml turns markup into plain text, which is then trimmed; null stays null.
			return text != null ? Html.fromHtml(text).toString().trim() : null;
		}

		@SuppressLint("SimpleDateFormat")
		private static int getDate(org.w3c.dom.Node node, String name) throws ParseException {
			String date = getText(node, name);
			if (date == null) {
				return 0;
			}

			// Fractional seconds are removed by keeping the text up to '.' and resuming at the
			// last '-', so a value ending ":00.123-0500" ends ":00-0500"; values without '.' are
			// unchanged.
			int pos = date.indexOf('.');
			if (pos != -1) {
				date = date.substring(0, pos) + date.substring(date.lastIndexOf('-'));
			}

			if (format == null) {
				format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			}

			return (int) (format.parse(date).getTime() / 1000);
		}

		private static class StatusItem extends Item implements Comparable<StatusItem>, Serializable {
			private int icon;
			private String title;
			private String text;
			private String[] lines;
			private int start;
			private int end;
			/**
			 * Transient fields are not serialized, so a restored item shows its summary and has
			 * updated 0.
			 */
			private transient boolean detailed;
			private transient int updated;

			private StatusItem(int icon, String title, String text, String[] lines, int updated, int start, int end) {
				this.icon = icon;
				this.title = title;
				// Detail text that is missing or identical to the title is stored as null, which
				// hides the expand icon and makes the item unclickable.
				this.text = text == null || text.equals(title) ? null : text;
				this.lines = lines;
				this.updated = updated;
				this.start = start;
				this.end = end;
			}

			@Override
			public int compareTo(StatusItem item) {
				// The arguments are reversed so that the most recently created alert sorts first.
				return Integer.compare(item.updated, updated);
			}

			@Override
			protected void draw(View view, Painter p) {
				// Multiplying by 1000L turns seconds into long milliseconds without int overflow.
				p.drawText(format(start * 1000L), 13);
				p.drawText("\u2013", 13);
				p.drawText(format(end * 1000L), 13);

				p.newLine();
				if (text != null) {
					p.drawRightIcon(detailed ? R.raw.ic_collapse : R.raw.ic_expand);
				}

				int color = Style.get().getColor(170);
				p.drawIcon(icon, color);

				for (String line : lines) {
					// Stops drawing line names at the first one that drawText reports it could not
					// draw.
					if (!p.drawText(line, true, color)) {
						break;
					}
				}

				p.newLine();
				p.drawRichText(!detailed ? title : text, false);
			}

			@Override
			protected int getHeight(int width) {
				// Measures the same text that draw shows, so the height changes when detailed
				// flips.
				return measureHeight(13, 16) + measureRichHeight(width, !detailed ? title : text, false);
			}

			@Override
			protected boolean isClickable() {
				return text != null;
			}

			@Override
			protected void onClick(View view) {
				// Refreshes after the toggle so the view redraws and re-measures with the other
				// text.
				detailed = !detailed;
				((Widget) view).refresh();
			}
		}

		@Override
		protected List<StatusItem> progressWork() throws IOException, ParseException, ParserConfigurationException, SAXException {
			List<StatusItem> items = new ArrayList<StatusItem>();
			InputStream in;

			// Pass 0 reads the subway feed and pass 1 the bus feed; the pass number also picks the
			// icon.
			for (int paths = 0; paths < 2; ++paths) {
				in = new BufferedInputStream(new URL("http://web.mta.info/status/ServiceStatus" + (paths == 0 ? "Subway" : "Bus") + ".xml").openStream());
				try {
					// Descends ServiceDelivery, SituationExchangeDelivery and Situations to reach
					// the list of alerts.
					Node Siri = getNode(getNode(getNode(loadXml(in), "ServiceDelivery"), "SituationExchangeDelivery"), "Situations");
					StatusItem item;

					for (org.w3c.dom.Node node : getNodes(Siri, "PtSituationElement")) {
						String title = clean(getText(node, "Description"));
						String text = clean(getText(node, "LongDescription"));
						org.w3c.dom.Node period = getNode(node, "PublicationWindow");
						int updated, start, end;

						updated = getDate(node, "CreationTime");
						start = getDate(period, "StartTime");
						end = getDate(period, "EndTime");

						List<String> lineIds = new ArrayList<String>();

						for (org.w3c.dom.Node vehicle : getNodes(getNode(getNode(node, "Affects"), "VehicleJourneys"), "AffectedVehicleJourney")) {
							String line = getText(vehicle, "LineRef");
							// Keeps only the part after the first '_', so "ABC_12" becomes "12"; a
							// reference without '_' is kept whole.
							int pos = line.indexOf('_');

							if (pos != -1) {
								line = line.substring(pos + 1);
							}

							// Each line name appears once, in the order it was first seen.
							if (!lineIds.contains(line)) {
								lineIds.add(line);
							}
						}

						item = new StatusItem(paths == 0 ? R.raw.ic_subway : R.raw.ic_bus, title, text, lineIds.toArray(new String[lineIds.size()]), updated, start, end);
						items.add(item);
					}
				} finally {
					in.close();
				}
			}

			Collections.sort(items);
			return items;
		}
	}
}
