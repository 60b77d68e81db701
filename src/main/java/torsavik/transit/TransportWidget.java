/*
 * Home-screen widget that lists upcoming departures from one stop, grouped by route and final
 * stop. set filters a Trip.Group into GroupData, keeps it in a static field, stores it
 * Base64-encoded under "widget" in shared preferences and asks for a redraw. update restores that
 * data from preferences when the static field is empty, drops departures that have passed, and for
 * each widget id draws a bitmap with BitmapPainter sized from the widget options. Tapping the
 * image opens TransportApp and the refresh button sends a broadcast to this class. BitmapPainter
 * draws each row with a cursor that moves right from the left edge and a remaining width that
 * shrinks from both ends.
 */
package torsavik.transit;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.widget.RemoteViews;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import torsavik.transit.model.Calendars;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.model.Trip;
import torsavik.transit.util.AppWidget;
import torsavik.ui.Icon;
import torsavik.ui.Style;

@SuppressWarnings("NewApi")
public class TransportWidget extends AppWidget {

    /**
     * In-memory copy shared by set and update; it is null in a new process until update decodes it
     * from preferences.
     */
    private static GroupData data;

    public static void set(Context c, Database db, Trip.Group result) {

        GroupData data = new GroupData(db, result);
        // A result with no departures in the time window leaves the widget's previous data as it
        // was.
        if (data.groups.isEmpty()) {
            return;
        }
        TransportWidget.data = data;
        SharedPreferences.Editor editor = getPreferences(c).edit();
        try {
            // If encoding fails, the widget still shows the new data from memory, but it is not
            // saved for a later process.
            editor.putString("widget", TransportWidget.data.encode());
        } catch (Throwable e) {
        }
        editor.commit();
        update(c, TransportWidget.class);
    }

    public static void set(Context c, Database db, Trip t) {
        // Wraps one trip in a group so it goes through the same filtering and encoding as a full
        // result.
        Trip.Group result = new Trip.Group(0);
        result.add(t);
        set(c, db, result);
    }

    private static int brighter(int color) {

        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        return Color.HSVToColor(new float[]{hsv[0], 1, 0.98f});
    }

    private static String format(int waiting) {
        // Values under 60 print with a trailing apostrophe, e.g. 45 gives "45'"; larger values
        // split by 60 with zero-padded minutes, e.g. 75 gives "1:15" and 605 gives "10:05".
        if (waiting < 60) {
            return waiting + "'";
        } else {
            int min = waiting % 60;
            return (waiting / 60) + (min < 10 ? ":0" : ":") + min;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        // The "color" and "widget" keys read here live in this "TransportApp" preferences file.
        return context.getSharedPreferences("TransportApp", Context.MODE_PRIVATE);
    }

    @Override
    protected void update(Context c, AppWidgetManager manager, int[] widgetIds) {

        // Restores the data saved by set when the static field was lost, for example after the
        // process was restarted; decode errors leave data null and the widget blank.
        if (data == null) {
            try {
                String encoded = getPreferences(c).getString("widget", null);
                if (encoded != null) {
                    data = new GroupData(encoded);
                }
            } catch (Throwable e) {
            }
        }

        int now = Calendars.getDayTime();
        if (data != null) {
            // tick changes the shared data in place, dropping past times and empty groups and
            // sorting by the first remaining time.
            data.tick(now);
        }

        for (int id : widgetIds) {

            RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget);

            Bitmap bm = null;
            // With nothing left to show, a null bitmap is set, which clears the image.
            if (data != null && !data.groups.isEmpty()) {
                Bundle options = manager.getAppWidgetOptions(id);
                // The options give the widget size in dp; BitmapPainter converts it to pixels.
                bm = new BitmapPainter(c, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT), now).getBitmap();
            }
            rv.setImageViewBitmap(R.id.widget, bm);

            rv.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(
                    c, 0, new Intent(c, TransportApp.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // The refresh button sends a broadcast with the action "torsavik.TICK" back to this
            // class.
            Intent tick = new Intent(c, TransportWidget.class);
            tick.setAction("torsavik.TICK");
            rv.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(
                    c, 0, tick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            manager.updateAppWidget(id, rv);
        }
    }

    /**
     * Draws the whole widget inside its constructor; the cached color, bold and size fields let
     * the set methods skip repeated TextPaint calls.
     */
    private static class BitmapPainter {

        private transient Bitmap bitmap;
        private transient Canvas canvas;
        private transient Context context;
        private float padding;
        private float lineHeight;
        private float maxAscent;
        private float textSize;

        private transient int fg;
        private transient int color;
        private transient float cursorX;
        private transient float cursorY;
        private transient float remainingWidth;

        private transient TextPaint paint;
        private transient float size;
        private transient float space;
        private transient boolean bold;
        private transient int width;

        private BitmapPainter(Context c, int intWidth, int intHeight, int now) {
            context = c;

            int mode = getPreferences(c).getInt("color", 0);
            boolean light;
            switch (mode) {
                case 0:
                    light = isLight(c);
                    break;
                case 2:
                    light = false;
                    break;
                default:
                    light = true;
                    break;
            }

            DisplayMetrics dm = c.getResources().getDisplayMetrics();
            int dpi = dm.densityDpi;
            float scale = dm.scaledDensity * dm.ydpi / dm.density / 161.55f;
            // Converts dp to pixels, e.g. 250 dp at 480 dpi gives 250 * 480 / 160 = 750 px.
            int width = intWidth * dpi / DisplayMetrics.DENSITY_DEFAULT;
            int height = intHeight * dpi / DisplayMetrics.DENSITY_DEFAULT;

            int fg = light ? 0xff000000 : 0xffffffff;
            float padding = 12 * scale;
            textSize = 16 * scale;
            float headerTextSize = 13 * scale;

            cursorX = this.padding = padding;
            this.width = width;
            remainingWidth = width - 2 * padding;
            cursorY = padding;

            paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            this.fg = fg;
            this.textSize = textSize;
            set(false, 0, textSize);
            maxAscent = -paint.ascent();
            space = paint.measureText(" ");
            lineHeight = maxAscent + paint.descent();
            int numberLines = data.groups.size();
            // Each row takes 1.2 line heights except the last, which has no 0.2 gap, and the
            // header takes one row. With height 400, padding 36 and lineHeight 50: (400 - 36 + 10)
            // / 50 / 1.2 - 1 = 5.23, so at most 5 rows.
            int count = Math.min(numberLines, (int) ((height - padding + 0.2f * lineHeight) / lineHeight / 1.2f - 1));
            // The bitmap shrinks to the rows actually drawn: with 2 groups and the numbers above,
            // 72 + (3 * 1.2 - 0.2) * 50 = 242 px, capped by the widget height.
            int newHeight = Math.min(height, (int) (padding * 2 + ((count + 1) * 1.2f - 0.2f) * lineHeight + .5f));

            bitmap = Bitmap.createBitmap(width, newHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            int bgColor = light ? 0xe0ffffff : 0xe0000000;
            set(bgColor);
            RectF r = new RectF(0, 0, width, newHeight);
            // Background is a translucent rounded rectangle whose corner radius equals the
            // padding.
            canvas.drawRoundRect(r, padding, padding, paint);

            // Header row: the left items move the cursor right, and the right items then take
            // space from the right end of what remains.
            drawIcon(R.raw.ic_stop);
            drawText(data.from, true);
            drawRightIcon(R.raw.ic_refresh);
            drawRight(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()), true, headerTextSize);
            for (int i = 0; i < count; i++) {

                TripData t = data.groups.get(i);
                newLine();
                drawIcon(t.getIcon(), t.color);
                // Up to three times are drawn right to left, starting with index 2, so the row
                // reads time 0, dot, time 1, dot, time 2, with time 0 in bold.
                for (int j = Math.min(t.times.size() - 1, 2); j >= 0; j--) {
                    String w = format(t.times.get(j) - now);
                    // The first time uses the full text size only when shorter than four
                    // characters, so "45'" is large and "1:15" uses the smaller header size.
                    drawRight(w, j == 0, j == 0 && w.length() < 4 ? textSize : headerTextSize);
                    if (j != 0) {
                        drawRight("•", false, headerTextSize);
                    }
                }
                // After the times are placed on the right, the route id, arrow and destination
                // fill from the left, and drawDots fills the gap between them.
                drawText(t.id, true, t.color);
                drawIcon(R.raw.ic_to);
                drawText(t.to);
                drawDots();
            }
        }

        private void drawIcon(int resId) {
            drawIcon(resId, 0);
        }

        private void newLine() {
            cursorX = padding;
            remainingWidth = width - 2 * padding;
            cursorY += 1.2f * lineHeight;
        }

        private void drawText(String text) {
            drawText(text, false);
        }

        private void set(int c) {
            // Color 0 stands for the foreground color, black on a light theme and white on a dark
            // one.
            if (c == 0) {
                c = fg;
            }
            if (color != c) {
                paint.setColor(c);
                color = c;
            }
        }

        private void drawIcon(int resId, int c) {

            // An icon needs a square of lineHeight plus one space; with less room left it is
            // skipped and the cursor stays put.
            if (remainingWidth < lineHeight) {
                return;
            }
            float x = cursorX + lineHeight / 2;
            float y = (cursorY + lineHeight / 2);
            cursorX += lineHeight + space;
            remainingWidth -= lineHeight + space;

            set(c);
            // The path is drawn around the center of the icon cell, and the canvas is moved back
            // so later text uses plain coordinates.
            canvas.translate(x, y);
            canvas.drawPath(Icon.get(context, resId, lineHeight), paint);
            canvas.translate(-x, -y);
        }

        private void drawText(String text, boolean bold) {
            drawText(text, bold, 0);
        }

        private void set(boolean bold, int c, float size) {
            set(c);
            if (this.bold != bold) {
                paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                this.bold = bold;
            }
            if (this.size != size) {
                paint.setTextSize(size);
                this.size = size;
            }
        }

        private void drawText(String text, boolean bold, int c) {
            drawText(text, bold, c, textSize, 'L');
        }

        private void drawText(String text, boolean bold, int c, float size, char align) {

            set(bold, c, size);
            float width = paint.measureText(text);
            // Text wider than the space left is cut with an ellipsis so it never overlaps the
            // right-hand items.
            if (width > remainingWidth) {
                text = TextUtils.ellipsize(text, paint, remainingWidth, TextUtils.TruncateAt.END).toString();
                width = paint.measureText(text);
            }

            // Right-aligned text sits at the right edge of the remaining space and centered text
            // in its middle; the baseline is cursorY plus the tallest ascent.
            canvas.drawText(text,
                    align == 'R' ? cursorX + remainingWidth - width :
                            align == 'C' ? cursorX + (remainingWidth - width) / 2 : cursorX, cursorY + maxAscent, paint);
            // Only left-aligned text moves the cursor, but every alignment reduces the remaining
            // width, so right-aligned items stack leftward.
            if (align == 'L') {
                cursorX += width + space;
            }
            remainingWidth -= width + space;
        }

        private void drawDots() {
            set(false, 0, textSize);
            // Fills the remaining space with whole " . " units drawn centered in the foreground
            // color after Style.getTransparent with 96; with no room for one unit nothing is
            // drawn.
            int count = (int) (remainingWidth / paint.measureText(" . "));
            if (count == 0) {
                return;
            }
            StringBuffer sb = new StringBuffer();
            for (; count > 0; count--) {
                sb.append(" . ");
            }
            drawText(sb.toString(), false, Style.getTransparent(fg, 96), textSize, 'C');
        }

        private void drawRight(String text, boolean bold, float size) {
            drawText(text, bold, 0, size, 'R');
        }

        private void drawRightIcon(int resId) {

            if (remainingWidth < lineHeight) {
                return;
            }
            float x = cursorX + remainingWidth - lineHeight / 2;
            float y = (cursorY + lineHeight / 2);
            remainingWidth -= lineHeight + space;

            set(color);
            canvas.translate(x, y);
            canvas.drawPath(Icon.get(context, resId, lineHeight), paint);
            canvas.translate(-x, -y);
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        private static boolean isLight(Context c) {
            return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) !=
                    Configuration.UI_MODE_NIGHT_YES;
        }
    }

    /**
     * Encoded layout: UTF stop name, unsigned short group count, then each TripData. The decoding
     * constructor must read the fields in the order encode writes them.
     */
    private static class GroupData {

        private List<TripData> groups = new ArrayList<>();
        private String from;

        private GroupData(String encoded) throws IOException {

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)));
            from = in.readUTF();
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                groups.add(new TripData(in));
            }
        }

        private GroupData(Database db, Trip.Group result) {

            int now = Calendars.getDayTime();
            SparseArray<TripData> map = null;
            for (Trip t : result) {

                int departure = t.getDeparture();
                // Only departures from now to now + 2880 are kept, on the Calendars.getDayTime()
                // scale.
                if (departure < now || departure > now + 2880) {
                    continue;
                }

                if (map == null) {
                    // The stop name comes from the first trip that passes the filter.
                    this.from = db.getStop(t.getStop(t.getFrom())).getName();
                    map = new SparseArray<>();
                }
                short last = t.getLastStop();
                Route route = t.getRoute();
                // one entry per route and destination
                int key = (route.getIndex() << 16) | (last & 0xffff);
                TripData td = map.get(key);
                if (td == null) {
                    td = new TripData(route, db.getStop(last).getName());
                    map.put(key, td);
                    // Groups stay in first-seen order here; tick sorts them before drawing.
                    groups.add(td);
                }
                td.add(departure);
            }
        }

        private String encode() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);

            d.writeUTF(from);
            d.writeShort(groups.size());
            for (TripData td : groups) {
                td.encode(d);
            }
            d.close();
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        }

        private void tick(int now) {
            // Iterates backward so removing an entry does not shift entries not yet visited.
            for (int i = groups.size() - 1; i >= 0; i--) {
                if (!groups.get(i).tick(now)) {
                    groups.remove(i);
                }
            }
            Collections.sort(groups);
        }
    }

    private static class TripData implements Comparable<TripData> {

        /**
         * Route icon indexes 0 to 7 select these drawables; getIcon indexes this array directly.
         */
        private static int[] icons = {R.raw.ic_subway, R.raw.ic_tram, R.raw.ic_rail, R.raw.ic_ferry, R.raw.ic_bus,
                R.raw.ic_funicular, R.raw.ic_taxi, R.raw.ic_flight};

        private List<Integer> times = new ArrayList<>();
        private String id;
        private int icon;
        private String to;
        private int color;

        private TripData(DataInputStream in) throws IOException {
            color = in.readInt();
            // The icon index is written as one byte and read unsigned, so values 0 to 255 survive
            // the round trip.
            icon = in.readUnsignedByte();
            id = in.readUTF();
            to = in.readUTF();
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                times.add(in.readInt());
            }
        }

        @Override
        public int compareTo(TripData another) {
            // Orders groups by their first stored time; tick removes empty groups before sorting,
            // so times.get(0) exists.
            return times.get(0) - another.times.get(0);
        }

        private TripData(Route route, String to) {
            color = route.getColor();
            icon = route.getIconIndex();
            id = route.getId();
            this.to = to;
        }

        private void add(int waitTime) {
            times.add(waitTime);
        }

        private void encode(DataOutputStream d) throws IOException {
            d.writeInt(color);
            d.writeByte(icon);
            d.writeUTF(id);
            d.writeUTF(to);
            d.writeShort(times.size());
            for (int time : times) {
                d.writeInt(time);
            }
        }

        private boolean tick(int now) {
            // Drops every time before now and reports whether any remain, so GroupData.tick can
            // remove the group.
            for (int i = times.size() - 1; i >= 0; i--) {
                int time = times.get(i);
                if (time < now) {
                    times.remove(i);
                }
            }
            return !times.isEmpty();
        }

        public int getIcon() {
            return icons[icon];
        }
    }
}
