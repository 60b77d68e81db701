/*
 * Adds a status page built from a JSON feed of transit service alerts. progressWork downloads the
 * feed and reads each entry under "_entity": the first active period's start and end times, and
 * the first translation of the header and description text. Each entry becomes an InfoItem.
 * InfoItem trims the description at a separator marker and draws the period, then the title and
 * text.
 */
package torsavik.transit.addon.us;

import android.content.Context;
import android.view.View;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.AddOn;
import torsavik.transit.addon.DownloadPage;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;

public class SanFrancisco extends AddOn {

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

	private static class StatusPage extends DownloadPage<StatusPage.InfoItem> {

		private StatusPage(Context context) {
			super(context, R.string.status, "sanfrancisco-info");
		}

		private static JSONObject getFirstJSONObject(JSONObject object, String name) throws JSONException {
			JSONObject[] objects = getJSONObjectList(object, name);
			// Falls back to an empty JSONObject when the list is null or empty, so a later
			// optString gives "" instead of failing.
			return objects != null && objects.length > 0 ? objects[0] : new JSONObject();
		}

		private static class InfoItem extends Item implements Serializable {
			private int start, end;
			private String title, text;

			private InfoItem(int start, int end, String title, String text) {
				this.start = start;
				this.end = end;
				this.title = title.trim();

				// Markers are tried in this order. "----\r\n" is checked before "---\r\n" because
				// the shorter marker also matches one character into the longer one, which would
				// leave a stray '-' before the cut.
				int pos = text.indexOf("\u2014\r\n");

				if (pos == -1) {
					pos = text.indexOf("----\r\n");
				}

				if (pos == -1) {
					pos = text.indexOf("---\r\n");
				}

				// Everything from the marker on is dropped, so "Detour\r\n---\r\nmore" keeps
				// "Detour\r\n", which is then trimmed to "Detour".
				if (pos != -1) {
					text = text.substring(0, pos);
				}

				this.text = text.trim();
			}

			@Override
			protected void draw(View view, Painter p) {
				// Times are seconds; 1000L widens them to long before multiplying, so the
				// milliseconds do not overflow int.
				p.drawText(format(start * 1000L), 13);
				p.drawText("\u2013", 13);
				p.drawText(format(end * 1000L), 13);
				p.drawRichText(title, true);
				p.drawRichText(text, false);
			}

			@Override
			protected int getHeight(int width) {
				// Sums the same three parts that draw lays out: the time line, the title and the
				// text.
				return measureHeight(13) + measureRichHeight(width, title, true) + measureRichHeight(width, text, false);
			}

			@Override
			protected boolean isClickable() {
				return false;
			}
		}

		@Override
		protected List<InfoItem> progressWork() throws IOException, JSONException {
			JSONObject object = new JSONObject(download("http://api.511.org/transit/servicealerts?api_key=YOUR_API_KEY&format=json"));
			List<InfoItem> items = new ArrayList<InfoItem>();

			for (JSONObject entity : getJSONObjectList(object, "_entity")) {
				JSONObject alert = getJSONObject(entity, "_alert");
				JSONObject period = getFirstJSONObject(alert, "_active_period");

				// Times come from the first active period only.
				int start = getInt(period, "_start");
				int end = getInt(period, "_end");

				// A missing translation gives "" through optString, so InfoItem's trim and indexOf
				// never receive null.
				String title = getFirstJSONObject(getJSONObject(alert, "_header_text"), "_translation").optString("_text");
				String text = getFirstJSONObject(getJSONObject(alert, "_description_text"), "_translation").optString("_text");
				items.add(new InfoItem(start, end, title, text));
			}

			return items;
		}
	}
}
