/*
 * Shows one trip's route, stops and times, plus a live countdown to departure, and offers alarms
 * 5, 10, 15 or 20 minutes before it. Picking an alarm schedules a notification through Notify,
 * returns to the previous page and shows a toast with the alarm time. A Ticker calls tick each
 * minute while the page is enabled. tick shrinks the countdown and removes alarm rows that are no
 * longer ahead of departure, and the countdown itself once the trip has left.
 */
package torsavik.transit.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import torsavik.transit.R;
import torsavik.transit.model.Calendars;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.model.Trip;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Notify;
import torsavik.transit.util.Ticker;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.ScrollWidget;
import torsavik.ui.Text;
import torsavik.ui.TextWidget;

/**
 * The page to select an alarm time.
 */
class AlarmPage extends AbstractPage implements Ticker.Listener, View.OnClickListener {

    private class AlarmItem extends Item {

        /**
         * Lead time in minutes before departure; tick also compares it with the minutes left.
         */
        private int min;
        private String due;
        private String time;
        private String departure;
        private String xm;

        private AlarmItem(int min, String departure, String due, String time, String xm) {
            this.min = min;
            this.departure = departure;
            this.due = due;
            this.time = time;
            this.xm = xm;
        }

        @Override
        protected void draw(View view, Painter painter) {
            painter.drawIcon(R.raw.ic_alarm);
            painter.drawText(departure);
            painter.drawText("\u2013");
            painter.drawText(due, true);
            painter.drawRight(xm, 13, false);
            painter.drawRight(time);
            painter.drawDots();
        }

        @Override
        protected CharSequence getContentDescription() {
            return due;
        }

        /**
         * The notification time is the departure's absolute time minus the lead time in
         * milliseconds. For example a 10-minute alarm fires 600000 ms earlier.
         */
        @Override
        protected void onClick(View view) {

            Database db = getApp().getDatabase();

            Route route = trip.getRoute();
            Stop from = db.getStop(trip.getStop(trip.getFrom()));
            Stop to = db.getStop(trip.getStop(trip.getTo()));

            Notify.add(getContext(),
                route.getTypeIcon(), route.getId(), from.getName() + " \u2013 " + to.getName(),
                formatTime(trip.getDeparture()), route.getColor(), Calendars.getDayTime(trip.getDeparture()).getTime() - min * 60 * 1000
            );

            getApp().back();

            Toast.makeText(getContext(), formatTime(trip.getDeparture() - min), Toast.LENGTH_LONG).show();
        }
    }

    private IconView closeIcon;
    private LinearLayout content;
    private Ticker ticker;
    private Trip trip;
    private TextWidget dueView;

    public AlarmPage(Context context, Trip trip) {
        
        super(context);

        this.trip = trip;

        Route route = trip.getRoute();
        Database db = getApp().getDatabase();

        Stop from = db.getStop(trip.getStop(trip.getFrom()));
        Stop to = db.getStop(trip.getStop(trip.getTo()));
        int min = trip.getDeparture();
        int daytime = Calendars.getDayTime();
        int color = route.getColor();

        Text title = new Text().
            addIcon(context, route.getTypeIcon(), color).addText(" ").addText(route.getId()).setBold().setColor(color).
            addText(" ").addText(route.getName());

        addView(new HeaderPane(context, closeIcon = new IconView(context, R.raw.ic_clear, this), createHeaderTitle(title)));

        content = new LinearLayout(context);

        content.setOrientation(VERTICAL);

        Text route0 = new Text().
            addIcon(context, route.getTypeIcon(), color).addText(" ").addText(route.getId()).setBold().setColor(color).
            addText("\n").addText(from.getName()).setBold().addText(" ").addIcon(context, R.raw.ic_to).
            addText(" ").addText(to.getName()).
            addText("\n").addText(getTime(min)).setBold().addText(" ").addIcon(context, R.raw.ic_to).addText(" ").addText(getTime(trip.getArrival()));

        content.addView(new TextWidget(context).setContent(route0).setPadding());

        // The countdown is shown only if the trip has not yet left.
        if (min >= daytime) {
            content.addView(dueView = new TextWidget(context).setContent(format(min - daytime)).setSize(32).setPadding().setCenter());
        }

        String time = formatTime(min);

        // An alarm row is added only when its time is still strictly in the future. For example
        // departure 480 at now 470 offers just the 5-minute alarm, because 480 > 480 fails for 10.
        for (int i = 5; i <= 20; i += 5) {

            if (min > daytime + i) {
                content.addView(new AlarmItem(i, time, i + "'", formatTime(min - i), formatAmPm(min - i)).getView(context));
            }
        }

        content.addView(createFill());

        content.addView(getApp().getAd().createBanner());

        addView(new ScrollWidget(context, content));

        // Created last, so the first tick finds the countdown view and alarm rows already in
        // place.
        this.ticker = new Ticker(context, this);
    }

    /**
     * Below 100 minutes shows minutes with a prime, so 99 gives "99'"; otherwise it shows hours
     * and zero-padded minutes, so 125 gives "2:05".
     */
    private static String format(int min) {
        return (min < 100 ? min + "'" : min / 60 + (min % 60 < 10 ? ":0" : ":") + min % 60);
    }

    private CharSequence getTime(int min) {

        CharSequence time = formatTime(min);
        String ampm = formatAmPm(min);

        // On a 12-hour clock, adds the AM/PM marker in small text.
        return (ampm != null ? new Text().addText(time).addText(" " + ampm).setSmall() : time);
    }

    @Override
    public void onClick(View view) {
        if (view == closeIcon) {
            getApp().back();
        }
    }

    /**
     * The ticker runs only while the page is enabled, so a hidden page gets no ticks.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            ticker.resume();
        } else {
            ticker.pause();
        }
    }

    @Override
    public void tick(int min) {

        int due = trip.getDeparture() - min;

        // After the trip leaves, the countdown view is removed and cleared so that later ticks
        // skip it.
        if (dueView != null) {
            if (due >= 0) {
                dueView.setText(format(due));
            } else {
                content.removeView(dueView);
                dueView = null;
            }
        }

        // Walks backwards so that removing a child does not shift rows not yet visited. Rows whose
        // lead time is at least the minutes left are removed: with 10 minutes left the 10-, 15-
        // and 20-minute rows go and the 5-minute row stays.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {

            AlarmItem item = Item.getItem(content.getChildAt(i), AlarmItem.class);

            if (item != null && item.min >= due) {
                content.removeViewAt(i);
            }
        }
    }
}
