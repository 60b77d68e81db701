/*
 * Shows the bike-sharing stations of one network, downloaded on a background thread and sorted by
 * distance once the device location is known. update resets the state, registers the page as a
 * location listener and starts the download. The download result and location callbacks can arrive
 * in either order, and both go through updateItems. The list appears as soon as stations exist and
 * is re-sorted whenever a position comes in. The progress bar stays up until the stations are
 * loaded and an accurate fix has arrived, or until a download error is shown.
 */
package torsavik.transit.addon;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import torsavik.transit.R;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Accent;
import torsavik.transit.util.Locate;
import torsavik.transit.view.AbstractPage;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.TextWidget;
import torsavik.util.LocationClient;

public class BikePage extends AbstractPage implements LocationClient.Listener, View.OnClickListener {

    /**
     * Fixed at construction; every refresh downloads from the source this value selects.
     */
    private String id;

    /**
     * Null until a download succeeds, and reset to null by each update.
     */
    private List<BikeItem> items;
    /**
     * True once the last location callback reported an accurate fix; it decides when the progress
     * bar ends.
     */
    private boolean accurate;
    /**
     * Last location source received. It is null until the first callback after update, and while
     * null the stations are not sorted.
     */
    private LocationClient locate;

    private IconView backIcon;
    private TextWidget titleView;
    private ProgressBar progressBar;
    private IconView refreshIcon;
    private ItemList listView;

    public BikePage(Context ctx, String id) {
        super(ctx);

        this.id = id;

        // Header controls in order: back, title, progress bar, refresh.
        View[] ctls = new View[4];
        backIcon = new IconView(ctx, R.raw.ic_back, this);
        ctls[0] = backIcon;
        ctls[1] = titleView = createHeaderTitle(R.string.bike);
        ctls[2] = progressBar = HeaderPane.createProgressBar(ctx);
        ctls[3] = refreshIcon = new IconView(ctx, R.raw.ic_refresh, this);
        addView(new HeaderPane(ctx, ctls));

        listView = new ItemList(ctx);
        addView(listView);

        // Loading starts at once, so the page fetches data as soon as it is built.
        update();
    }

    private void end() {
        progressBar.setVisibility(View.GONE);
        refreshIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the UI thread from onPostExecute. A null name, as the JCDecaux path returns, keeps
     * the title from the string resource.
     */
    private void process(List<BikeItem> bikes, String name) {
        items = bikes;
        if (name != null) {
            titleView.setText(name);
        }
        // Progress ends only when both the stations and an accurate fix are present. With only an
        // inaccurate fix, the list shows but the spinner keeps running until onLocationChanged
        // reports accuracy.
        if (updateItems() && accurate) {
            end();
        }
    }

    private void update() {
        progressBar.setVisibility(View.VISIBLE);
        refreshIcon.setVisibility(View.GONE);
        // Clearing these before registering means results from an earlier round are not reused.
        // The old list stays on screen until updateItems replaces it.
        locate = null;
        accurate = false;
        items = null;
        getApp().getLocate().add(this);

        // The task's fields carry the result from the worker thread to onPostExecute. Any
        // Throwable is caught, not only the declared exceptions. On error a toast is shown and end
        // stops the spinner without touching the list.
        new AsyncTask<Void, Void, Void>() {
            private List<BikeItem> bikes;
            private String name;
            private Throwable exc;

            @Override
            protected Void doInBackground(Void... args) {
                bikes = new ArrayList<BikeItem>();
                try {
                    name = download(bikes);
                } catch (Throwable exc) {
                    this.exc = exc;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void arg) {
                if (exc != null) {
                    Toast.makeText(getContext(), exc.toString(), Toast.LENGTH_LONG).show();
                    end();
                } else {
                    process(bikes, name);
                }
            }
        }.execute();
    }

    /**
     * Fills the given list and returns the network's display name, or null for JCDecaux, whose
     * response is a bare station array. A missing numeric field becomes 0 through optInt, and a
     * missing coordinate becomes NaN through optDouble.
     */
    protected String download(List<BikeItem> bikes) throws IOException,
            ParserConfigurationException, JSONException, SAXException {
        // Ids starting with '#' are JCDecaux contracts, others are CityBikes networks
        boolean jcdecaux = id.startsWith("#");
        String name = null;
        if (!jcdecaux) {
            JSONObject loc = new JSONObject(download("https://api.citybik.es/v2/networks/" + id)).
                    getJSONObject("network");
            JSONArray bis = loc.getJSONArray("stations");
            name = loc.optString("name");
            int count = bis.length();
            for (int idx = 0; idx < count; ++idx) {
                JSONObject bi = bis.getJSONObject(idx);
                JSONObject ext = bi.optJSONObject("extra");
                // CityBikes keeps the address under the optional "extra" object. The constructor
                // takes longitude before latitude, then empty_slots as slots and free_bikes as
                // bikes.
                bikes.add(new BikeItem(bi.optString("name", null), ext != null ? ext.optString("address", null) : null,
                        (float)bi.optDouble("longitude"), (float)bi.optDouble("latitude"),
                        bi.optInt("empty_slots"), bi.optInt("free_bikes")));
            }
        } else {
            JSONArray bis = new JSONArray(download("https://api.jcdecaux.com/vls/v1/stations?contract=" +
                    id.substring(1) + "&apiKey=YOUR_JCDECAUX_API_KEY"));
            int count = bis.length();
            for (int idx = 0; idx < count; ++idx) {
                JSONObject bi = bis.getJSONObject(idx);
                JSONObject pos = bi.getJSONObject("position");
                bikes.add(new BikeItem(bi.optString("name", null), bi.optString("address", null),
                        (float)pos.optDouble("lng"), (float)pos.optDouble("lat"),
                        bi.optInt("available_bike_stands"), bi.optInt("available_bikes")));
            }
        }
        return name;
    }

    /**
     * Returns false while no station list exists, which tells callers not to end progress. With a
     * location, every item's distance is refreshed before sorting; without one, the list is shown
     * in download order.
     */
    private boolean updateItems() {
        if (items == null) {
            return false;
        }
        if (locate != null) {
            for (BikeItem item : items) {
                item.updateDistance(locate);
            }
            // Sorts the items list in place. compareTo falls back to names while any distance is
            // unset.
            Collections.sort(items);
        }
        listView.setContent(items);
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == backIcon) {
            getApp().back();
        } else if (view == refreshIcon) {
            update();
        }
    }

    @Override
    public void onLocationChanged(LocationClient locate, boolean accurate) {
        this.locate = locate;
        this.accurate = accurate;
        if (updateItems() && accurate) {
            end();
        }
    }

    @Override
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        if (!flag) {
            getApp().getLocate().remove(this);
        } else if (!accurate) {
            getApp().getLocate().add(this);
        }
    }

    /**
     * Reads the whole response as UTF-8, one char at a time, into a string. The reader is closed
     * even when reading throws.
     */
    protected static String download(String url) throws IOException {
        InputStreamReader reader = new InputStreamReader(new BufferedInputStream(new URL(url).openStream()),
                "UTF-8");
        StringBuffer buf = new StringBuffer();
        try {
            for (;;) {
                int c = reader.read();
                if (c == -1) {
                    break;
                }
                buf.append((char)c);
            }
        } finally {
            reader.close();
        }
        return buf.toString();
    }

    public static class BikeItem extends Item implements Comparable<BikeItem> {
        /**
         * Measured once when the class loads, and shared by every row that has a second line.
         */
        private static final int rowHeight;
        static {
            rowHeight = Painter.get().measureHeight(16, 13);
        }

        private String name;
        private String address;
        private float lon;
        private float lat;
        private String dist;
        private int slots;
        private int bikes;

        /**
         * -1 means no distance has been computed yet. transient keeps it out of any serialized
         * form of the item.
         */
        private transient float distance = -1;

        public BikeItem(String name, String address, float lon, float lat,
                        int slots, int bikes) {
            this.name = Accent.checkCase(name);
            this.address = Accent.checkCase(address);
            this.lon = lon;
            this.lat = lat;
            this.slots = slots;
            this.bikes = bikes;
        }

        private void updateDistance(LocationClient locate) {
            this.distance = locate.getDistance(lon, lat);
            dist = Locate.format(distance);
        }

        @Override
        protected boolean isClickable() {
            return false;
        }

        @Override
        protected int getHeight(int width) {
            // A row with neither distance nor address has nothing for its second line, so it keeps
            // the default height.
            return dist == null && address == null ? super.getHeight(width) : rowHeight;
        }

        @Override
        protected void draw(View view, Painter pntr) {
            // The right-hand counts are drawn before the name. A count of zero draws neither its
            // number nor its icon.
            if (slots != 0) {
                pntr.drawRight(String.valueOf(slots), true);
                pntr.drawRightIcon(R.raw.ic_walk);
            }
            if (bikes != 0) {
                pntr.drawRight(String.valueOf(bikes), true);
                pntr.drawRightIcon(R.raw.ic_bike);
            }
            pntr.drawText(name, true);
            pntr.newLine();
            pntr.drawRight(dist, 13, true);
            pntr.drawText(address, 13);
        }

        @Override
        public int compareTo(BikeItem item) {
            if (distance == -1 || item.distance == -1) {
                return name.compareTo(item.name);
            }
            return Float.compare(distance, item.distance);
        }
    }
}
