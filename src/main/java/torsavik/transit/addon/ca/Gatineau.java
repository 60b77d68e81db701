/*
 * Shows a status page built from news entries on two remote pages. Pressing the status icon listed
 * by getMenus adds a StatusPage, whose progressWork picks English or French from the device
 * locale, calls load once per page so both append to one shared list, then sorts it newest first.
 * Each StatusItem keeps a title, timestamp, link and summary, draws them as a time line plus two
 * rich-text blocks, and opens its link when tapped.
 */
package torsavik.transit.addon.ca;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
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

public class Gatineau extends AddOn {

    public int[] getMenus() {
        return new int[] { R.raw.ic_status, R.string.status };
    }

    public void onMenuPressed(TransportApp app, int result) {
        if(result == R.raw.ic_status) {
            app.addPage(new StatusPage(app));
        }
    }

    private static class StatusPage extends DownloadPage<StatusPage.StatusItem> {

        private StatusPage(Context context) {
            super(context, R.string.status, "gatineau-status");
        }

        private static class StatusItem extends Item implements Comparable<StatusItem>, Serializable {

            private String title;
            private long time;
            private String url;
            private String text;

            private StatusItem(String title, long time, String url, String text) {
                this.title = title;
                this.time = time;
                this.url = url;
                this.text = text;
            }

            /**
             * The three measured parts match the three rows that draw paints, in the same sizes,
             * so changing one requires changing the other.
             */
            protected int getHeight(int maxWidth) {
                return measureHeight(13) + measureRichHeight(maxWidth, title, true) + measureRichHeight(maxWidth, text, false);
            }

            protected void draw(View view, Painter painter) {
                painter.drawText(format(this.time), 13, false);
                painter.drawRichText(this.title, true);
                painter.drawRichText(this.text, false);
            }

            // Newest first
            public int compareTo(StatusItem o) {
                // Compares explicitly instead of subtracting, since a long difference cast to int
                // could flip sign; for time 2000 against o.time 1000 it returns -1, placing the
                // newer item first.
                return (o.time == time) ? 0 : (o.time > time ? +1 : -1);
            }

            protected void onClick(View view) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)));
            }
        }

        @SuppressLint("SimpleDateFormat")
        private void load(String url, String lang, List<StatusItem> items) throws IOException, ParseException, ParserConfigurationException, SAXException {
            HttpURLConnection connection = (HttpURLConnection)new URL(url + lang).openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.108 Safari/537.36");
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
            // The English page gives dates as month-day-year and the French one as year-month-day;
            // the date and time fields are joined with a space to fit either pattern.
            DateFormat format = "en".equals(lang) ? new SimpleDateFormat("MM-dd-yyyy HH:mm", Locale.ENGLISH) : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.FRANCE);
            try {
                for(Node topic : getNodes(loadXml(stream), "nouvelle")) {
                    // A missing or unparsable date throws out of load and progressWork, dropping
                    // the whole list, while the finally block still closes the stream.
                    items.add(new StatusItem(getText(topic, "titre"), format.parse(getText(topic, "date") + ' ' + getText(topic, "heure")).getTime(), getText(topic, "lien"), getText(topic, "resume")));
                }
            } finally {
                stream.close();
            }
        }

        protected List<StatusItem> progressWork() throws IOException, ParseException, ParserConfigurationException, SAXException {

            // Any language code containing "fr" selects French; the code goes after "L=" in each
            // URL and also picks the date pattern in load.
            String lang = Locale.getDefault().getLanguage().indexOf("fr") == -1 ? "en" : "fr";
            ArrayList<StatusItem> items = new ArrayList<>();

            load("https://www.sto.ca/index.php?id=354&L=", lang, items);
            load("https://www.sto.ca/index.php?id=355&L=", lang, items);

            // Sorting after both loads interleaves the two pages by time; equal times keep their
            // load order because Collections.sort is stable.
            Collections.sort(items);

            return items;
        }
    }
}
