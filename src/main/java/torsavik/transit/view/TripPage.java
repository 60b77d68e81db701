/*
 * Builds a page listing every stop of one trip, each row with its time, a node on the route line,
 * the stop's name and its route badges. The constructor builds the header from the route and
 * creates one TripItem per stop index. When the departure falls on a different day from now, it
 * inserts a date row, then selects the boarding row and passes the trip to TransportWidget.
 * Tapping a row opens that stop's page at the row's time. The back icon pops this page and the
 * alarm icon opens an AlarmPage. Every row shares timeWidth, so all clocks end at the same x.
 */
package torsavik.transit.view;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.TransportWidget;
import torsavik.transit.model.Calendars;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.model.Trip;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.Text;

class TripPage extends AbstractPage implements View.OnClickListener {

  private final Trip trip;
  private final IconView backIcon, alarmIcon;
  /**
   * Width of the time column, shared by every row; zero means not yet measured, and the first row
   * drawn measures it from a fixed sample time.
   */
  private transient float timeWidth;

  private class TripItem extends Item {

    private String clock, amPm, duration;
    private int time, up, dot, down;
    private boolean bold;
    private Stop stop;
    private transient Route[] routes;

    private TripItem(int time, final Stop stop, final String duration, final int index, final int from, final int to, final int count, final int lineColor) {
      this.time = time;
      this.clock = formatTime(time);
      this.amPm = formatAmPm(time);
      this.stop = stop;
      this.duration = duration;
      // A row is bold when it is the boarding or alighting stop.
      this.bold = (index == from) || (index == to);
      // The line segments above the node, at the node and below it take the route colour only
      // inside the ridden span, and the first and last rows get 0 at their open ends. Example:
      // from=2, to=4, count=6 gives index 2 up=1, dot=colour, down=colour; index 4 up=colour,
      // dot=colour, down=1; index 0 up=0.
      this.up = (index == 0) ? 0 : ((index > from) && (index <= to)) ? lineColor : 1;
      this.dot = ((index >= from) && (index <= to)) ? lineColor : 1;
      this.down = (index == count - 1) ? 0 : ((index >= from) && (index < to)) ? lineColor : 1;
    }

    private float getWidth(final Painter painter, final String clock, final String amPm) {
      final float space = painter.getSpace();
      float width = TripPage.this.g + painter.getWidth(clock, 16, true) + space;
      if (amPm != null) {
        width += space + painter.getWidth(amPm, 13, false);
      }
      return width;
    }

    @Override
    protected void draw(final View view, final Painter painter) {
      // Measured lazily because a Painter is only available while drawing.
      if (timeWidth == 0) {
        timeWidth = getWidth(painter, formatTime(1425), formatAmPm(1425));
      }
      // Starts this clock at timeWidth minus its own width, so shorter clocks are pushed right and
      // every clock ends at the same x.
      painter.setLeft(TripPage.this.g + timeWidth - getWidth(painter, clock, amPm));
      painter.drawText(clock, 16, true);
      painter.drawText(amPm, 13, false);
      painter.setLeft(timeWidth);
      painter.drawNode(up, dot, down);
      painter.drawRight(duration, bold);
      painter.drawText(stop.getId(), true);
      painter.drawText(stop.getName(), bold);
      if (routes != null) {
        for (final Route route : routes) {
          // Stops at the first badge for which drawText returns false, so later routes of this
          // stop are not drawn.
          if (!painter.drawText(route.getId(), 13, true, route.getColor())) {
            break;
          }
        }
      }
      if (duration != null) {
        painter.drawDots();
      }
    }

    @Override
    protected CharSequence getContentDescription() {
      return stop.getId() + " " + clock;
    }

    @Override
    protected void init() {
      // Loads the routes through the stop, passing the trip's route, before the row is drawn;
      // until then routes is null and draw skips the badges.
      routes = stop.getRoutes(getApp().getDatabase(), trip.getRoute());
    }

    @Override
    protected void onClick(final View view) {
      // Opens the stop at this row's time rather than at the trip's departure.
      getApp().addPage(new StopPage(getContext(), stop, time));
    }

  }

  public TripPage(final Context context, final Trip trip) {
    super(context);
    final Route route = trip.getRoute();
    final Text title = new Text()
        .addIcon(context, route.getTypeIcon(), route.getColor()).addText(" ")
        .addText(route.getId()).setBold().setColor(route.getColor()).addText(" ")
        .addText(route.getName());
    addView(new HeaderPane(context, backIcon = new IconView(context, R.raw.ic_back, this), createHeaderTitle(title),
        alarmIcon = new IconView(context, R.raw.ic_alarm, this)));
    this.trip = trip;
    final Database database = getApp().getDatabase();
    final int color = trip.getRoute().getColor();
    final int time = trip.getDeparture();
    final int dayTime = Calendars.getDayTime();
    // Hides the alarm when the trip has already left today. Example: departure 480 with day time
    // 600 hides it.
    if (time <= dayTime) {
      alarmIcon.setVisibility(GONE);
    }
    final List<Item> items = new ArrayList<Item>();
    final int from = trip.getFrom(), to = trip.getTo(), count = trip.getCount();
    for (int i = 0; i < count; i++) {
      final Stop stop = database.getStop(trip.getStop(i));
      // Rows up to and including the boarding stop show the departure time and later rows show the
      // arrival. Example: with from=2, row 2 shows its departure and row 3 its arrival.
      final int stopTime = (i > from) ? trip.getArrival(i) : trip.getDeparture(i);
      final String duration = trip.getDuration(i);
      items.add(new TripItem(stopTime, stop, duration, i, from, to, count, color));
    }
    final ItemList list = new ItemList(context);
    // 1440 minutes per day
    if ((time / 1440) != (dayTime / 1440)) {
      // Inserting at from pushes the boarding row to from+1, so the selection below lands on the
      // date row just above it.
      items.add(from, new DateTimeItem(time - (time % 1440), null));
    }
    list.setSelection(from);
    list.setContent(items);
    addView(list);
    TransportWidget.set(context, database, trip);
  }

  @Override
  public void onClick(final View view) {
    if (view == backIcon) {
      getApp().back();
    }
    else if (view == alarmIcon) {
      getApp().addPage(new AlarmPage(getContext(), trip));
    }
  }

}
