/*
 * Shows one route between a departure and an arrival stop, with a live or date-fixed timetable and
 * links to other routes and to the reverse direction. The constructor builds the header, two stop
 * buttons and the scrollable body. updateContent then rebuilds everything below those buttons
 * whenever the stops or the date change. Stop buttons open a pager of the route's trips, and
 * picking a stop there goes through updateStop. The calendar icon opens a month pager whose chosen
 * day sets daytime. The ticker exists only while daytime is 0 and is paused or resumed with the
 * page's enabled state.
 */
package torsavik.transit.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import torsavik.transit.R;
import torsavik.transit.TransportWidget;
import torsavik.transit.model.Calendars;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.model.Trip;
import torsavik.transit.ui.CalendarWidget;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Ticker;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.PagerWidget;
import torsavik.ui.PopupDialog;
import torsavik.ui.ScrollWidget;
import torsavik.ui.Separator;
import torsavik.ui.Style;
import torsavik.ui.Text;
import torsavik.ui.TextWidget;
import torsavik.util.LocationClient;

public class RoutePage extends AbstractPage
    implements Runnable, Ticker.Listener, View.OnClickListener {
  /**
   * The from/to pair being shown, changed in place by updateStop.
   */
  private Route.Section section;
  /**
   * True while the page was opened without a stop; selects the route-name title and a route
   * favorite instead of a section favorite.
   */
  private boolean routetable;
  /**
   * 0 means "now"; otherwise a day index times 1440, so day 3 gives 4320.
   */
  private int daytime;
  /**
   * Non-null only in live mode, where it drives tick.
   */
  private Ticker ticker;
  /**
   * Children 0 and 1 are always the from and to buttons; updateContent owns everything after them.
   */
  private LinearLayout content;
  private IconView backIcon;
  private TextWidget titleView;
  private IconView calendarIcon;
  private AbstractPage.FavoriteIcon favoriteIcon;
  private Item.Widget fromView, toView;
  /**
   * Set only when a fixed date is shown; onClick compares against it to return to live mode.
   */
  private View dateItem;

  public RoutePage(Context context, Route route) {
    this(context, route, null, null, 0);
  }

  public RoutePage(Context context, Route route, Stop stop) {
    this(context, route, stop, null, 0);
  }

  public RoutePage(Context context, Route route, Stop stop, Stop to) {
    this(context, route, stop, to, 0);
  }

  /**
   * With a null stop, the start is chosen from the current location when one is known, else left
   * to Route.Section.
   */
  public RoutePage(Context context, Route route, Stop stop, Stop to, int day) {
    super(context);

    routetable = (stop == null);
    daytime = day;
    if (stop == null) {
      LocationClient lc = getApp().getLocate();
      if (lc.hasLocation()) {
        stop = route.getFrom(lc.getLongitude(), lc.getLatitude());
      }
    }
    section = new Route.Section(context, route, stop, to);

    addView(new HeaderPane(context,
        backIcon = new IconView(context, R.raw.ic_back, this),
        titleView = createHeaderTitle(getTitle(routetable)),
        calendarIcon = new IconView(context, R.raw.ic_calendar, this),
        favoriteIcon = new FavoriteIcon(routetable ? route : section)));

    content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);

    fromView = new RouteButton(true, section.getFrom()).getView(context);
    content.addView(fromView);
    toView = new RouteButton(false, section.getTo()).getView(context);
    content.addView(toView);

    // When no trips run, the calendar is opened through run() once the posted runnable executes,
    // rather than directly inside the constructor.
    if (!updateContent(context)) {
      post(this);
    }

    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(content);
    layout.addView(createFill());
    layout.addView(getApp().getAd().createBanner());
    ScrollWidget scroll = new ScrollWidget(context, layout);
    addView(scroll);
  }

  /**
   * Builds the route badge in the route color, then either the route name or "from → to".
   */
  private CharSequence getTitle(boolean route) {
    Route rt = section.getRoute();
    Context c = getContext();
    Text title = new Text()
        .addIcon(c, rt.getTypeIcon(), rt.getColor())
        .addText(" ")
        .addText(rt.getId())
        .setBold()
        .setColor(rt.getColor())
        .addText(" ");
    if (route) {
      title.addText(rt.getName());
    } else {
      title
          .addText(section.getFrom().getName())
          .addText(" ")
          .addIcon(c, R.raw.ic_to)
          .addText(" ")
          .addText(section.getTo().getName());
    }
    return title;
  }

  /**
   * Removes from the end down to index 2, so the two stop buttons survive each rebuild. The start
   * table and the ticker are used only in live mode, and switching to a fixed date pauses and
   * drops the ticker. The section and reverse links are added even when no trips are found.
   * Returns whether any trips were found; the constructor uses this to pop up the calendar.
   */
  private boolean updateContent(Context context) {
    for (int i = content.getChildCount() - 1; i >= 2; --i) {
      content.removeViewAt(i);
    }
    if (daytime != 0) {
      content.addView(dateItem =
          new DateTimeItem(daytime, this).getView(context));
    }
    Database db = getApp().getDatabase();
    Trip.Group tg = section.getTrips(db,
        daytime == 0 ? Calendars.getDayTime() : daytime);
    if (!tg.isEmpty()) {
      if (daytime == 0) {
        content.addView(new Separator(context));
        content.addView(new StartTable(getContext(), tg, false));
      }
      content.addView(new Separator(context));
      content.addView(new TimeTable(getContext(), tg));

      // The ticker is left as it is when the trip group is empty.
      if (daytime == 0 && ticker == null) {
        ticker = new Ticker(context, this);
      } else if (daytime != 0 && ticker != null) {
        ticker.pause();
        ticker = null;
      }

      TransportWidget.set(getContext(), db, tg);
    }

    List<Route.Section> sections = section.getSections(db);
    Route.Section rs = section.getReverse(db);
    if (sections.size() > 1 || rs != null) {
      content.addView(new Separator(context));
      if (sections.size() > 1) {
        content.addView(new SectionItem(sections).getView(context));
      }
      if (rs != null) {
        content.addView(new ReverseItem(rs).getView(context));
      }
    }
    return !tg.isEmpty();
  }

  /**
   * Picking any stop switches the page to section mode, so the title and favorite describe the
   * pair from then on.
   */
  private void updateStop(Stop s, boolean from) {
    if (from) {
      section.setFrom(s);
    } else {
      section.setTo(s);
    }
    routetable = false;
    ((RouteButton) fromView.getItem()).setStop(fromView, section.getFrom());
    ((RouteButton) toView.getItem()).setStop(toView, section.getTo());
    titleView.setText(getTitle(false));
    favoriteIcon.setItem(section);
    updateContent(getContext());
  }

  @Override public void onClick(View v) {
    if (v == backIcon) {
      getApp().back();
    } else if (v == calendarIcon) {
      new CalendarDialog(getContext(), v);
    } else if (v == dateItem) {
      daytime = 0;
      updateContent(getContext());
    }
  }

  /**
   * Posted by the constructor so an empty timetable leads straight to the calendar.
   */
  @Override public void run() {
    onClick(calendarIcon);
  }

  @Override public void setEnabled(boolean on) {
    super.setEnabled(on);
    if (ticker != null) {
      if (on) {
        ticker.resume();
      } else {
        ticker.pause();
      }
    }
  }

  /**
   * Forwards each ticker time to the content views so live rows can refresh.
   */
  @Override public void tick(int time) {
    AbstractPage.tick(content, time);
  }

  /**
   * One of the two stop buttons; start is true for departure, which decides the node line and
   * which end of the section a choice replaces.
   */
  private class RouteButton extends Item {
    private boolean start;
    private Stop stop;

    private RouteButton(boolean start, Stop stop) {
      this.start = start;
      this.stop = stop;
    }

    /**
     * Redraws only when the stop reference actually changes.
     */
    private void setStop(View view, Stop stop) {
      if (this.stop != stop) {
        this.stop = stop;
        view.invalidate();
      }
    }

    @Override protected void draw(View view, Painter painter) {
      int color = section.getRoute().getColor();
      // The departure node has no line above it and a colored line below; the arrival node has the
      // reverse.
      painter.drawNode(start ? 0 : color, color, start ? color : 0);
      painter.drawRightIcon(R.raw.ic_down);
      painter.drawText(stop.getId());
      painter.drawText(stop.getName(), true);
    }

    @Override protected void onClick(View view) {
      new RouteMapDialog(getContext(), view);
    }

    /**
     * Pager with one page per trip stop sequence; each sequence is an array of stop indices.
     */
    private class RouteMapDialog extends PagerWidget {
      private PopupDialog dialog;
      /**
       * Assigned only after the PagerWidget constructor returns, so any page-count query during
       * super() sees null. That is why getPageCount falls back to 1 and the adapter is notified
       * again below.
       */
      private List<short[]> stops = section.getRoute().getTripStops();

      private RouteMapDialog(Context context, View view) {
        super(context, null);

        final int color = section.getRoute().getColor();
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(Style.bg);
        int n = g;
        ll.addView(new TextWidget(context)
            .setContent(
                getResources().getText(
                    start ? R.string.departure : R.string.arrival)
                    .toString().toUpperCase(Locale.getDefault()))
            .setBold()
            .setSize(13)
            .setMargin(n, n, n, n)
            .setColor(color));
        // Tabs are shown only when the route has several trips.
        if (getPageCount() > 1) {
          setTabColor(color);
          ll.addView(getHeader());
        }
        ll.addView(this);

        dialog = new PopupDialog(RoutePage.this, view, ll);

        getAdapter().notifyDataSetChanged();

        // open the first trip that passes the start stop and later the end stop
        short si = section.getFrom().getIndex();
        short ei = section.getTo().getIndex();
        int i = -1, sz = stops.size();
        // Finds the first trip where the from index appears and the to index follows it. For
        // {5,7,9} with from 7 and to 9, si2 becomes 1 and j=2 matches. The inner break leaves only
        // the inner loop, and the outer test on i ends the search. With no match, the pager keeps
        // its default page.
        for (int s = 0; s < sz && i == -1; ++s) {
          short[] sx = stops.get(s);
          int n2 = sx.length;
          int si2 = -1;
          for (int j = 0; j < n2; ++j) {
            if (si2 == -1 && sx[j] == si) {
              si2 = j;
            } else if (si2 != -1 && sx[j] == ei) {
              i = s;
              break;
            }
          }
        }
        if (i != -1) {
          setCurrentItem(i);
        }
      }

      @Override public int getPageCount() {
        return stops != null ? stops.size() : 1;
      }

      @Override public View getPageView(int position) {
        return new RouteList(getContext(), stops.get(position));
      }

      @Override protected void onMeasure(int w, int h) {
        super.onMeasure(w, h);

        fixMeasure(w, h);
      }

      /**
       * Stop list of one trip, with the section between from and to highlighted.
       */
      private class RouteList extends ItemList {
        private RouteList(Context context, short[] table) {
          super(context);
          Database db = getApp().getDatabase();
          List<Item> items = new ArrayList<Item>();
          short si = section.getFrom().getIndex();
          short ei = section.getTo().getIndex();
          // n1 is the first from position and n2 the first to position after it.
          int n1 = -1, n2 = -1;
          for (int i = 0, n = table.length; i < n; ++i) {
            if (n1 == -1 && table[i] == si) {
              n1 = i;
            } else if (n1 != -1 && table[i] == ei) {
              n2 = i;
              break;
            }
          }
          for (int i = 0, n = table.length; i < n; ++i) {
            Stop s = db.getStop(table[i]);
            // When the end is not found, both bounds become -1, so nothing is highlighted or
            // bolded.
            items.add(new StopItem(s, i, n2 == -1 ? -1 : n1, n2, n,
                section.getRoute().getColor(), RouteButton.this.stop));
          }
          setContent(items);
          // The arrival button scrolls to the end stop instead; if that is missing, n1 becomes -1
          // and there is no scrolling.
          if (!start) {
            n1 = n2;
          }
          if (n1 != -1) {
            // Keeps three stops of context above the target, clamped at the top.
            setSelection(Math.max(0, n1 - 3));
          }
        }

        /**
         * Shows a stop node whose upper line, dot and lower line are colored only inside [i2, i3].
         * With 5 stops and bounds 1..3, stop 0 is (0,1,1) and stop 1 is (1,color,color) and bold.
         * Stop 2 is all color, stop 3 is (color,color,1) and bold, and stop 4 is (1,1,0). 0 means
         * no line.
         */
        private class StopItem extends Item {
          private Stop stop;
          private int down, up, dot;
          private transient Route[] routes;
          private boolean bold;

          private StopItem(Stop stop, int i1, int i2, int i3, int lines,
              int color, Stop from) {
            this.stop = stop;
            bold = (i1 == i2 || i1 == i3);
            up = (i1 == 0 ? 0 : (i1 > i2 && i1 <= i3 ? color : 1));
            int d = (i1 >= i2 && i1 <= i3 ? color : 1);
            dot = d;
            down = (i1 == lines - 1 ? 0 : (i1 >= i2 && i1 < i3 ? color : 1));
          }

          @Override protected void draw(View view, Painter painter) {
            painter.drawNode(up, dot, down);
            painter.drawText(stop.getId(), true);
            painter.drawText(stop.getName(), bold);
            // Other routes serving the stop are loaded in init, and drawing stops at the first id
            // the painter reports as not drawn.
            if (routes != null) {
              for (Route r : routes) {
                if (!painter.drawText(r.getId(), 13, true, r.getColor())) {
                  break;
                }
              }
            }
          }

          @Override protected void init() {
            routes = stop.getRoutes(getApp().getDatabase(),
                section.getRoute());
          }

          @Override protected void onClick(View view) {
            dialog.dismiss();
            // Replaces the from or to stop, depending on which button opened the dialog.
            updateStop(stop, start);
          }
        }
      }
    }
  }

  /**
   * Link listing every route that covers the same stop pair, with a count on the right.
   */
  private class SectionItem extends Item {
    private Route[] routes;
    private Stop from, to;

    private SectionItem(List<Route.Section> sections) {
      routes = new Route[sections.size()];
      for (int i = 0; i < routes.length; ++i) {
        routes[i] = sections.get(i).getRoute();
      }
      // The stop pair is captured now, so later stop changes do not affect this item's click.
      from = RoutePage.this.section.getFrom();
      to = RoutePage.this.section.getTo();
    }

    @Override protected void draw(View view, Painter painter) {
      painter.drawIcon(R.raw.ic_routes);
      String n = "(" + routes.length + ")";
      painter.drawRight(n, 13, false);
      for (Route r : routes) {
        if (!painter.drawText(r.getId(), true, r.getColor())) {
          break;
        }
      }
      painter.drawText(from.getName());
      painter.drawIcon(R.raw.ic_to);
      painter.drawText(to.getName());
    }

    @Override protected void onClick(View view) {
      getApp().addPage(new SectionPage(getContext(),
          new Route.Section(from, to)));
    }
  }

  private class ReverseItem extends Item {
    private Route.Section reverse;

    private ReverseItem(Route.Section reverse) {
      this.reverse = reverse;
    }

    @Override protected void draw(View view, Painter painter) {
      painter.drawIcon(R.raw.ic_swap);
      Route r = reverse.getRoute();
      painter.drawText(r.getId(), true, r.getColor());
      painter.drawText(reverse.getFrom().getName());
      painter.drawIcon(R.raw.ic_to);
      painter.drawText(reverse.getTo().getName());
    }

    /**
     * Going back first makes the reverse page replace this one instead of stacking on it.
     */
    @Override protected void onClick(View view) {
      getApp().back();
      getApp().addPage(new RoutePage(getContext(),
          reverse.getRoute(), reverse.getFrom(), reverse.getTo()));
    }
  }

  /**
   * Twelve month pages whose days are marked by the service calendars of this route between the
   * current stops.
   */
  private class CalendarDialog extends PagerWidget {
    private PopupDialog dialog;
    private List<Calendars> calendars =
        section.getRoute().getCalendars(getApp().getDatabase(),
            section.getFrom(), section.getTo());

    private CalendarDialog(Context context, View view) {
      super(context, null);

      dialog = new PopupDialog(RoutePage.this, view, this);
    }

    @Override public int getPageCount() {
      return 12;
    }

    @Override public View getPageView(int position) {
      return new CalendarItem(getContext(), position);
    }

    @Override protected void onMeasure(int w, int h) {
      super.onMeasure(w, h);

      fixMeasure(w, h);
    }

    private class CalendarItem extends CalendarWidget {
      private CalendarItem(Context context, int month) {
        super(context, month);
      }

      /**
       * A day counts as valid if any calendar runs on it.
       */
      @Override protected boolean isValidDay(Date day) {
        int d = Calendars.getDay(day);
        for (Calendars c : calendars) {
          if (c.isValid(d)) {
            return true;
          }
        }
        return false;
      }

      @Override protected boolean isClickInvalidDay() {
        return true;
      }

      @Override protected void onDateSelected(Date date) {
        dialog.dismiss();
        // Turns the chosen date into day × 1440, which selects fixed-date mode in updateContent.
        daytime = Calendars.getDay(date) * 1440;
        updateContent(getContext());
      }
    }
  }
}
