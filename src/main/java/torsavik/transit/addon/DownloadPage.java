/*
 * Base for list pages that show remote data cached on disk as a gzip-compressed serialized list.
 * The constructor first shows the cached list, if it can be read, under a row giving the cache
 * file's modification time. If there is no cache or it is stale, the subclass's progressWork runs
 * on a background thread; its result goes through prepare, is shown and is written back to the
 * cache. The static helpers download text and read values from DOM nodes and JSON objects,
 * returning null or 0 rather than throwing when a key is absent.
 */
package torsavik.transit.addon;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import torsavik.transit.R;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.RemoteFile;
import torsavik.transit.view.AbstractPage;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;

public abstract class DownloadPage<E> extends AbstractPage implements View.OnClickListener {
    private IconView backIcon;
    private ProgressBar progressBar;
    private ItemList listView;

    /**
     * fileName is given a ".cache" suffix and resolved through RemoteFile.getFile, so each
     * subclass's name picks its own cache file.
     */
    protected DownloadPage(Context ctx, int titleResId, String fileName) {
        super(ctx);

        View[] ctls = new View[3];
        backIcon = new IconView(ctx, R.raw.ic_back, this);
        ctls[0] = backIcon;
        ctls[1] = createHeaderTitle(titleResId);
        ctls[2] = progressBar = HeaderPane.createProgressBar(ctx);
        addView(new HeaderPane(ctx, ctls));

        listView = new ItemList(ctx);
        addView(listView);

        final File file = RemoteFile.getFile(ctx, fileName + ".cache");
        // Stays 0 when there is no cache or reading fails before the timestamp is taken, and 0
        // always passes the age test below, forcing a download.
        long time = 0;
        if (file.exists()) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(
                        new BufferedInputStream(new FileInputStream(file))));
                List<E> list;
                try {
                    // Any failure here, such as a corrupt or unreadable file, is printed, and the
                    // page then relies on the download.
                    list = (List<E>)ois.readObject();
                } finally {
                    ois.close();
                }
                prepare(list);
                // A copy is made so the time row at index 0 is not part of the list given to
                // prepare. The raw type lets that row sit among the E entries.
                List timedList = new ArrayList(list);
                time = file.lastModified();
                timedList.add(0, new TimeItem(time));
                listView.setContent(timedList);
            } catch (Throwable exc) {
                exc.printStackTrace();
            }
        }
        // Refresh when there is no cache or it is older than five minutes
        if (time < System.currentTimeMillis() - 300 * 1000) {
            progressBar.setVisibility(View.VISIBLE);
            new AsyncTask<Void, Void, Void>() {
                private List<E> items;
                private Throwable exc;

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        items = progressWork();
                    } catch (Throwable exc) {
                        this.exc = exc;
                    }
                    return null;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void onPostExecute(Void aVoid) {
                    // On success the fresh list replaces the cached one, without a time row. On
                    // failure the cached content stays visible.
                    progressBar.setVisibility(View.GONE);
                    if (exc != null) {
                        Toast.makeText(getContext(), exc.toString(), Toast.LENGTH_LONG).show();
                        exc.printStackTrace();
                    } else {
                        prepare(items);
                        listView.setContent(items);
                        // The cache is rewritten only after a successful download, so the file's
                        // modification time records the last fetch. Write errors are only logged
                        // and do not affect the shown list.
                        try {
                            ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(
                                    new BufferedOutputStream(new FileOutputStream(file))));
                            try {
                                oos.writeObject(items);
                            } finally {
                                oos.close();
                            }
                        } catch (Throwable exc) {
                            exc.printStackTrace();
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Hook called on both cached and freshly downloaded lists just before they are shown; by
     * default it does nothing.
     */
    protected void prepare(List<E> list) {
    }

    /**
     * Runs on the AsyncTask worker thread, so it should not touch views. Any exception it throws
     * becomes a toast.
     */
    protected abstract List<E> progressWork() throws IOException, ParseException, ParserConfigurationException, JSONException, SAXException;

    @Override
    public void onClick(View view) {
        if (view == backIcon) {
            getApp().back();
        }
    }

    /**
     * 0 means "no time" and gives null. Any other value is formatted as a medium date with a short
     * time in the default locale.
     */
    protected static String format(long time) {
        if (time == 0) {
            return null;
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).
                format(new Date(time));
    }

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

    /**
     * Returns the document's root element, with namespace handling and validation turned off.
     */
    protected static Node loadXml(InputStream in) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        return factory.newDocumentBuilder().parse(new InputSource(in)).getDocumentElement();
    }

    /**
     * Searches direct children only and returns the first whose node name matches, or null if none
     * does.
     */
    protected static Node getNode(Node node, String name) {
        NodeList nodes = node.getChildNodes();
        int len = nodes.getLength();
        for (int i = 0; i < len; ++i) {
            Node child = nodes.item(i);
            if (name.equals(child.getNodeName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * A null name collects every direct child, including text and whitespace nodes.
     */
    protected static List<Node> getNodes(Node node, String name) {
        List<Node> nodeList = new ArrayList<Node>();
        NodeList nodes = node.getChildNodes();
        int len = nodes.getLength();
        for (int i = 0; i < len; ++i) {
            Node child = nodes.item(i);
            if (name == null || name.equals(child.getNodeName())) {
                nodeList.add(child);
            }
        }
        return nodeList;
    }

    /**
     * Uses the first child node of the first matching element, trimmed. For <a> x </a> it returns
     * "x". An empty element, or one whose first child is an element, yields null.
     */
    protected static String getText(Node node, String name) {
        NodeList nodes = node.getChildNodes();
        int len = nodes.getLength();
        for (int i = 0; i < len; ++i) {
            Node child = nodes.item(i);
            if (name.equals(child.getNodeName())) {
                String text = child.hasChildNodes() ? child.getFirstChild().getNodeValue() : null;
                return text != null ? text.trim() : null;
            }
        }
        return null;
    }

    /**
     * These getters treat a missing key and an explicit JSON null alike, returning null or 0. They
     * also accept a null obj.
     */
    protected static JSONObject getJSONObject(JSONObject obj, String key) throws JSONException {
        return has(obj, key) ? obj.getJSONObject(key) : null;
    }

    protected static String getString(JSONObject obj, String key) throws JSONException {
        return has(obj, key) ? obj.getString(key) : null;
    }

    protected static float getFloat(JSONObject obj, String key) throws JSONException {
        return has(obj, key) ? (float)obj.getDouble(key) : 0;
    }

    protected static int getInt(JSONObject obj, String key) throws JSONException {
        return has(obj, key) ? obj.getInt(key) : 0;
    }

    /**
     * A missing key gives an empty array, not null, and null entries stay null. For example,
     * [{...}, null] gives an array of length 2 whose second slot is null.
     */
    protected static JSONObject[] getJSONObjectList(JSONObject obj, String key) throws JSONException {
        JSONArray array = has(obj, key) ? obj.getJSONArray(key) : null;
        JSONObject[] res = new JSONObject[array != null ? array.length() : 0];
        for (int idx = 0; idx < res.length; ++idx) {
            res[idx] = array.isNull(idx) ? null : array.getJSONObject(idx);
        }
        return res;
    }

    protected static String[] getStringList(JSONObject obj, String key) throws JSONException {
        JSONArray array = has(obj, key) ? obj.getJSONArray(key) : null;
        String[] res = new String[array != null ? array.length() : 0];
        for (int idx = 0; idx < res.length; ++idx) {
            res[idx] = array.isNull(idx) ? null : array.getString(idx);
        }
        return res;
    }

    private static boolean has(JSONObject obj, String key) {
        return obj != null && obj.has(key) && !obj.isNull(key);
    }

    /**
     * Row placed at the top of the cached list that shows a clock icon and the cache time. It
     * cannot be clicked.
     */
    private static class TimeItem extends Item {
        private long time;

        private TimeItem(long time) {
            this.time = time;
        }

        @Override
        protected boolean isClickable() {
            return false;
        }

        @Override
        protected void draw(View view, Painter pntr) {
            pntr.drawIcon(R.raw.ic_time);
            pntr.drawText(format(time));
        }
    }
}
