/*
 * Shows a status page built from an English or French RSS update feed. Pressing the status icon
 * adds a StatusPage, whose progressWork downloads the feed, turns each channel item into a
 * StatusItem with title, publication time, guid link and HTML-stripped description, and sorts them
 * newest first. Items draw a time line, a launch icon and two rich-text blocks, and open their
 * link when tapped.
 */
package torsavik.transit.addon.ca;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.IOException;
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

public class Ottawa extends AddOn {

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
            super(context, R.string.status, "ottawa-status");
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

            protected int getHeight(int maxWidth) {
                // Only three rows are measured; the right-hand launch icon painted in draw adds no
                // height here.
                return measureHeight(13) + measureRichHeight(maxWidth, title, true) + measureRichHeight(maxWidth, text, false);
            }

            protected void draw(View view, Painter painter) {
                painter.drawText(format(this.time), 13, false);
                painter.drawRightIcon(R.raw.ic_launch);
                painter.drawRichText(this.title, true);
                painter.drawRichText(this.text, false);
            }

            // Newest first
            public int compareTo(StatusItem o) {
                // Equal times give 0; otherwise the larger time sorts earlier, so o.time 500
                // against time 900 gives -1.
                return (o.time == time) ? 0 : (o.time > time ? +1 : -1);
            }

            protected void onClick(View view) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)));
            }
        }

        private static String clean(String text) {
            // Converts HTML markup in the description to plain text and trims surrounding
            // whitespace; a null description is returned as null.
            return text != null ? Html.fromHtml(text).toString().trim() : null;
        }

        @SuppressLint("SimpleDateFormat")
        protected List<StatusItem> progressWork() throws IOException, ParseException, ParserConfigurationException, SAXException {

            // Any language code containing "fr" picks the French feed, everything else the English
            // one; the code is spliced into the feed path.
            String lang = Locale.getDefault().getLanguage().indexOf("fr") == -1 ? "en" : "fr";

            List<StatusItem> items = new ArrayList<>();

            BufferedInputStream stream = new BufferedInputStream(new URL("https://www.octranspo.com/feeds/updates-" + lang + "/").openStream());
            // Matches the RSS pubDate style; the English locale lets day and month names parse on
            // devices set to other languages.
            DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            try {
                // Items sit under the channel element, and the guid value serves as the link
                // opened on click.
                for(Node topic : getNodes(getNode(loadXml(stream), "channel"), "item")) {
                    items.add(new StatusItem(getText(topic, "title"), format.parse(getText(topic, "pubDate")).getTime(), getText(topic, "guid"), clean(getText(topic, "description"))));
                }
            } finally {
                stream.close();
            }

            // Reorders the feed newest first via compareTo; items sharing a timestamp stay in feed
            // order.
            Collections.sort(items);

            return items;
        }
    }
}
