/*
 * Base for the app's vertical pages, with shared helpers and nested widgets for departure lists,
 * time tables, date rows and favorite toggles. Times are passed as minute counts and formatted by
 * hour and minute, using a 12-hour clock and AM/PM marker when the device is not set to 24-hour
 * format. The clock setting and AM/PM strings are read once and kept in static fields. Pages call
 * tick with the current minute to refresh child rows and tables. Rows and tables open a RoutePage
 * or TripPage on the app when clicked.
 */
package torsavik.transit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.Date;
import java.util.Locale;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.model.Calendars;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.model.Trip;
import torsavik.transit.ui.GroupWidget;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;
import torsavik.ui.Icon;
import torsavik.ui.IconView;
import torsavik.ui.Style;
import torsavik.ui.TextWidget;

public abstract class AbstractPage extends LinearLayout {

    /**
     * Shared by all SplashView instances and created on first draw.
     */
    private static transient Paint iconPaint;
    /**
     * Null until first read, then kept for the life of the process.
     */
    private static Boolean twelveHour;
    /**
     * Stays null on a 24-hour clock, so formatAmPm returns null there.
     */
    private static String[] ampm;
    /**
     * Base grid unit copied from Style when the page is built, used to size blocks and the splash
     * icon.
     */
    protected final int g = Style.g;

    protected TextWidget createHeaderTitle(int resId) {
        return new TextWidget(getContext()).setContent(resId).setEllipsize().setFill().setBold();
    }

    protected TextWidget createHeaderTitle(CharSequence title) {
        return new TextWidget(getContext()).setContent(title).setEllipsize().setFill();
    }

    public AbstractPage(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Style.bg);
    }

    protected static Object bold() {
        return new StyleSpan(Typeface.BOLD);
    }

    protected static Object color(int color) {
        return new ForegroundColorSpan(color);
    }

    /**
     * Each CharSequence is appended and becomes the target range; each other non-null argument is
     * set as a span over the most recently appended text. For example ("Bus ", bold(), "12",
     * color(c)) makes "Bus " bold and "12" coloured. Several spans in a row all cover the same
     * text. A null starts an empty range, so spans right after it cover nothing until more text is
     * appended.
     */
    protected static SpannableStringBuilder createText(Object... args) {

        SpannableStringBuilder builder = new SpannableStringBuilder();
        int start = 0;

        for (Object arg : args) {
            if (arg == null) {
                start = builder.length();
            } else if (arg instanceof CharSequence) {
                start = builder.length();
                builder.append((CharSequence) arg);
            } else {
                builder.setSpan(arg, start, builder.length(), 0);
            }
        }

        return builder;
    }

    /**
     * Loads the locale's AM/PM strings only on a 12-hour clock. Otherwise it returns whatever is
     * cached, which stays null.
     */
    private final String[] getAmPm() {
        return (ampm == null && is12HourClock()) ? ampm =
                DateFormatSymbols.getInstance().getAmPmStrings() : ampm;
    }

    private final boolean is12HourClock() {
        if (twelveHour == null) {
            twelveHour = !DateFormat.is24HourFormat(getContext());
        }
        return twelveHour;
    }

    private boolean isFavorite(Object item) {

        Database database = getApp().getDatabase();

        return (database != null && database.getFavorites().isFavorite(item));
    }

    protected static Object small() {
        return new RelativeSizeSpan(0.8125f);
    }

    /**
     * Visits only the layout's direct children; other views are left alone.
     */
    protected static void tick(LinearLayout layout, int min) {

        for (int i = 0, count = layout.getChildCount(); i < count; i++) {

            View view = layout.getChildAt(i);
            StartItem item = Item.getItem(view, StartItem.class);

            if (item != null) {
                item.tick(min, view);
            } else if (view instanceof StartTable) {
                ((StartTable)view).tick(min, view);
            }
        }
    }

    /**
     * Zero size with weight 1 takes up the space left in a LinearLayout, pushing later children to
     * the far end.
     */
    protected View createFill() {

        View fill = new View(getContext());

        fill.setLayoutParams(new LinearLayout.LayoutParams(
            0, 0, 1.0f
        ));

        return fill;
    }

    protected FrameLayout createFrame(View... children) {

        FrameLayout frame = new FrameLayout(getContext());

        for (View child : children) {
            frame.addView(child);
        }

        return frame;
    }

    /**
     * Meant for a FrameLayout parent: full width, pinned to the bottom, and never less than one
     * pixel high.
     */
    protected ProgressBar createHorizontalBar() {

        ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);

        bar.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            Math.max(1, scale(2)), Gravity.BOTTOM
        ));

        return bar;
    }

    protected final String formatAmPm(int min) {

        String[] ampm = getAmPm();

        // Hours 0–11 pick index 0 and 12–23 index 1. For example min 810 (13:30) gives hour 13,
        // then index 1.
        return (ampm != null ? ampm[(min / 60 % 24) / 12] : null);
    }

    protected final String formatHour(int min) {

        // Minutes past midnight wrap into 0–23. In 12-hour mode, hour 0 shows as 12 and hours
        // above 12 drop by 12, so 810 gives "1" rather than "13". Hours are never zero-padded.
        int hour = min / 60 % 24;

        if (is12HourClock()) {
            if (hour == 0) {
                hour = 12;
            } else if (hour > 12) {
                hour -= 12;
            }
        }

        return String.valueOf(hour);
    }

    protected final String formatMinute(int min) {

        // Pads to two digits, so 485 gives "05".
        return ((min %= 60) < 10 ? "0" : "") + min;
    }

    protected final String formatTime(int min) {
        return formatHour(min) + ":" + formatMinute(min);
    }

    /**
     * Requires the page's context to be the TransportApp instance, or the cast fails.
     */
    protected final TransportApp getApp() {
        return (TransportApp)getContext();
    }

    protected int scale(int size) {
        return Style.get().scale(size);
    }

    /**
     * Item grouping departures to the same destination.
     */
    protected class StartItem extends Item implements Comparable<StartItem> {

        private Trip.Group trips;
        private int daytime;

        private Route route;
        private Stop from;
        private Stop to;

        @Override
        public int compareTo(StartItem another) {

            int cmp = route.compareTo(another.route);

            return (cmp != 0 ? cmp : to.getIndex() - another.to.getIndex());
        }

        /**
         * Reads route, boarding stop and last stop from the group's first trip, so the group must
         * not be empty and the database must be loaded.
         */
        protected StartItem(Trip.Group trips, int daytime) {

            this.trips = trips;
            this.daytime = daytime;

            Trip trip = trips.get(0);
            Database database = getApp().getDatabase();

            route = trip.getRoute();
            from = database.getStop(trip.getStop(trip.getFrom()));
            to = database.getStop(trip.getLastStop());
        }

        @Override
        protected void draw(View view, Painter painter) {

            painter.drawIcon(route.getTypeIcon(), route.getColor());
            painter.drawText(route.getId(), true, route.getColor());

            boolean due = false;

            // Runs from index 2 down to 0, so the next departure is drawn last, larger and bold. A
            // bullet is drawn after each later departure. Missing entries are skipped.
            for (int i = 2; i >= 0; i--) {

                String text = trips.getDue(i);

                if (text != null) {

                    painter.drawRight(text, i == 0 ? 16 : 13, i == 0);

                    if (i != 0) {
                        painter.drawRight("\u2022", 13, false);
                    }

                    due = true;
                }
            }

            painter.drawIcon(R.raw.ic_to);
            painter.drawText(to.getName());

            // The dot leader is drawn only when at least one due text exists.
            if (due) {
                painter.drawDots();
            }
        }

        @Override
        protected CharSequence getContentDescription() {
            return route.getId() + " " + to.getName();
        }

        @Override
        protected void onClick(View view) {
            // Opens the route view for this row's route, its boarding and destination stops, and
            // the time the row was built for.
            getApp().addPage(new RoutePage(getContext(), route, from, to, daytime));
        }

        /**
         * Lets the group update its due texts for the new minute, then redraws the row.
         */
        protected void tick(int min, View view) {
            trips.tick(min);
            view.invalidate();
        }
    }

    /**
     * View for some trip departures.
     */
    protected class StartTable extends GroupWidget {

        private final Trip.Group trips;
        private final boolean multi;
        private int blockWidth;

        protected StartTable(Context context, Trip.Group trips, boolean multi) {
            super(context);
            this.trips = trips;
            this.multi = multi;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Binds the shared Painter to this view and canvas before the blocks draw, because
            // TripBlock.draw uses Painter.get() with no arguments.
            Painter.get(this, canvas);
            super.onDraw(canvas);
        }

        @Override
        protected void setMeasuredDimension(int width) {

            // A zero width would make no blocks, so layout waits for a real width.
            if (width == 0) {
                return;
            }

            Painter painter = Painter.get();

            // Sized once for the widest time text at size 13 bold, plus g on each side and 1 to
            // cover the float-to-int truncation.
            if (blockWidth == 0) {

                // Measure TripBlock width.
                blockWidth = (int)(painter.getWidth("23:59", 13, true) + AbstractPage.this.g * 2 + 1.0f);
            }

            // Create TripBlock views.
            if (blocks.isEmpty() && !trips.isEmpty()) {
                // Blocks are created only while none exist: as many as fit, capped at the trip
                // count. A later, wider width adds no more. For example width 1000 and blockWidth
                // 120 give 8 blocks, and blockSpan 1000 / 8 = 125 spreads the leftover width. The
                // max(1, …) avoids dividing by zero when the width is below one block.
                for (int i = 0, count = Math.min(width / blockWidth, trips.size()); i < count; i++) {
                    add(new TripBlock(i));
                }
            }

            // Measure view height.
            int height = (multi ?
                painter.measureHeight(16, 13, 16) :
                painter.measureHeight(13, 16));

            // Layout TripBlock views.
            int blockSpan = width / Math.max(1, width / blockWidth);

            for (int i = 0, count = blocks.size(); i < count; i++) {

                TripBlock block = (TripBlock)blocks.get(i);

                block.setBounds(i * blockSpan, 0, blockSpan, height);
            }

            setMeasuredDimension(width, height);
        }

        protected void tick(int min, View view) {

            if (trips.isEmpty()) {
                return; // Skip empty groups.
            }

            // Blocks refer to trips by position, so after the group drops trips the blocks beyond
            // its new size are removed from the end. The remaining blocks then show the trips that
            // moved into their positions.
            if (trips.tick(min)) {

                // Remove departed trips.
                for (int i = blocks.size() - 1, size = trips.size(); i >= size; i--) {
                    blocks.remove(i);
                }
            }

            view.invalidate();
        }

        private class TripBlock extends GroupWidget.Block {

            private final int index;

            private TripBlock(int index) {
                this.index = index;
            }

            /**
             * The route id line is drawn only for tables that mix several routes, matching the
             * extra line counted in the height.
             */
            @Override
            protected void draw(Canvas canvas, int left, int top, int right, int bottom) {

                Painter painter = Painter.get();
                Trip trip = trips.get(index);

                painter.setBounds(left, top, right, bottom);

                if (multi) {

                    Route route = trip.getRoute();

                    painter.drawText(route.getId(), 0.0f, 16, true, route.getColor(), 'C');
                    painter.newLine(left, right);
                }

                painter.drawText(formatTime(trip.getDeparture()), 0.0f, 13, true, 0, 'C');
                painter.newLine(left, right);
                painter.drawText(trips.getDiff(index), 0.0f, 16, false, 0, 'C');
            }

            @Override
            protected void onClick() {
                getApp().addPage(new TripPage(getContext(), trips.get(index)));
            }
        }
    }

    /**
     * Fills the leftover space and draws a faint centred icon sized 6g. The icon is skipped when
     * the view is 8g high or less.
     */
    protected class SplashView extends View {

        private Icon icon;

        protected SplashView(Context context, int raw) {

            super(context);

            icon = Icon.get(getContext(), raw, g * 6);

            setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1
            ));
        }

        @Override
        protected void onDraw(Canvas canvas) {

            int height = getHeight();

            if (height > g * 8) {

                if (iconPaint == null) {
                    iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    iconPaint.setColor(Style.getTransparent(Style.fg, 0x18));
                }

                int centerX = getWidth() / 2;
                int centerY = height / 2;

                // The icon path is drawn around the origin, so the canvas is moved to the view
                // centre and moved back afterwards.
                canvas.translate(centerX, centerY);
                canvas.drawPath(icon, iconPaint);
                canvas.translate(-centerX, -centerY);
            }
        }
    }

    /**
     * Item showing a date and time.
     */
    protected class DateTimeItem extends Item {

        private String date;
        private String day;
        private String time;
        private String xm;

        private OnClickListener listener;

        /**
         * dayTime counts minutes from day 0. dayTime / 1440 picks the date and the remainder picks
         * the time of day. For example 3 × 1440 + 510 gives day 3 at 8:30.
         */
        protected DateTimeItem(int dayTime, OnClickListener listener) {

            this.listener = listener;

            if (time == null || dayTime / 1440 != Calendars.getDayTime() / 1440) {

                Date date = Calendars.getDate(dayTime / 1440);

                this.date = DateFormat.getLongDateFormat(getContext()).format(date);
                this.day = new SimpleDateFormat("(EEEE)", Locale.getDefault()).format(date);
            }

            // Exactly midnight counts as no time: only the date is shown, with a calendar icon and
            // a bold date.
            if (dayTime % 1440 != 0) {
                time = formatTime(dayTime);
                xm = formatAmPm(dayTime);
            }
        }

        @Override
        protected void draw(View view, Painter painter) {

            painter.drawIcon(time == null ? R.raw.ic_calendar : R.raw.ic_time);

            // A clear icon is drawn only when the row has a listener, and only then is the row
            // clickable.
            if (listener != null) {
                painter.drawRightIcon(R.raw.ic_clear);
            }

            painter.drawText(time, true);
            painter.drawText(xm, 13, true);
            painter.drawText(date, time == null);
            painter.drawText(day, 13);
        }

        @Override
        protected CharSequence getContentDescription() {
            return (time != null ? time : date);
        }

        @Override
        protected boolean isClickable() {
            return (listener != null);
        }

        @Override
        protected void onClick(View view) {
            if (listener != null) {
                listener.onClick(view);
            }
        }
    }

    /**
     * View with hours and minutes table.
     */
    protected class TimeTable extends GroupWidget {

        private class HourBlock extends GroupWidget.Block {

            private String hour;
            private String xm;

            private HourBlock(String hour, String xm) {
                this.hour = hour;
                this.xm = xm;
            }

            @Override
            protected void draw(Canvas canvas, int left, int top, int right, int bottom) {
                Painter.get().drawText(hour, xm, left, top, right, bottom, 16, true, Style.fg);
            }

            @Override
            protected boolean isClickable() {
                return false;
            }

            @Override
            protected void onClick() {
            }
        }

        private class MinuteBlock extends GroupWidget.Block {

            private Trip trip;
            private String minute;

            private MinuteBlock(String minute, Trip trip, boolean slow) {
                this.minute = (!slow ? minute : minute + "\u02df");
                this.trip = trip;
            }

            @Override
            protected void draw(Canvas canvas, int left, int top, int right, int bottom) {
                Painter.get().drawText(minute, null, left, top, right, bottom, 16, false, Style.fg);
            }

            @Override
            protected void onClick() {
                getApp().addPage(new TripPage(getContext(), trip));
            }
        }

        private final int itemHeight;
        private final int itemWidth = scale(40);

        /**
         * Trips are walked in group order, and an hour cell is added whenever the hour differs
         * from the previous trip's. Departures are taken modulo one day, so times after midnight
         * wrap to early hours.
         */
        protected TimeTable(Context context, Trip.Group trips) {

            super(context);

            itemHeight = Painter.get().getHeight(16);

            AbstractCollection<Trip> slow = trips.getLongest();
            int hour = -1;

            for (Trip trip : trips) {

                Block block;
                int minute = trip.getDeparture() % 1440;
                int nextHour = minute / 60 % 24;

                if (hour != nextHour) {
                    add(new HourBlock(formatHour(minute), formatAmPm(minute)));
                }

                // When the group reports a set of longest trips, each trip outside that set gets a
                // marker appended to its minute.
                add(block = new MinuteBlock(formatMinute(minute), trip, slow != null && !slow.contains(trip)));
                hour = nextHour;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Painter.get(this, canvas);
            super.onDraw(canvas);
        }

        /**
         * Each hour cell starts a new row at x 0, except the first, which stays on row 0. Minute
         * cells follow it, and when one would overflow it wraps to the next row indented by one
         * cell, under the hour column. For example with width 200 and cell width 40, minutes sit
         * at 40, 80, 120 and 160, then the next one wraps to x 40.
         */
        @Override
        protected void setMeasuredDimension(int width) {

            int dx = -1, dy = 0;

            for (int i = 0, count = blocks.size(); i < count; i++) {

                Block block = blocks.get(i);

                if (block instanceof HourBlock) {
                    if (dx != -1) {
                        dy += itemHeight;
                    }
                    dx = 0;
                } else if (dx + itemWidth > width) {
                    dx = itemWidth;
                    dy += itemHeight;
                }

                block.setBounds(dx, dy, itemWidth, itemHeight);
                dx += itemWidth;
            }

            // With no blocks the height is still one row.
            setMeasuredDimension(width, dy + itemHeight);
        }
    }

    /**
     * Shows whether the item is a favorite. Tapping toggles it through the app and shows the state
     * the app returns.
     */
    protected class FavoriteIcon extends IconView implements OnClickListener {

        private Object item;

        public FavoriteIcon(Object item) {

            super(AbstractPage.this.getContext(), isFavorite(item) ? R.raw.ic_favorite_on : R.raw.ic_favorite_off, null);

            setOnClickListener(this);

            this.item = item;
        }

        @Override
        public void onClick(View view) {
            setIcon(getApp().changeFavorite(item) ? R.raw.ic_favorite_on : R.raw.ic_favorite_off);
        }

        /**
         * Rebinds the icon to another item and shows its current favorite state.
         */
        public void setItem(Object item) {
            setIcon(isFavorite(this.item = item) ? R.raw.ic_favorite_on : R.raw.ic_favorite_off);
        }
    }
}
