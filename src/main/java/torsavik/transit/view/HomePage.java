/*
 * Builds the start page of the open database: a header, a warning when the data has a validity
 * date, a drag-sortable list of favorites, an optional banner and a footer leading to the other
 * pages. updateContent turns each favorite into a row and runs again whenever the favorites
 * change. A Ticker, paused and resumed through setEnabled, calls tick so that section rows refresh
 * their due times. Dragging a row reorders the stored favorites to match.
 */
package torsavik.transit.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.text.DateFormat;
import java.util.List;

import org.json.JSONObject;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.model.Calendars;
import torsavik.transit.model.Favorites;
import torsavik.transit.model.Plan;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.model.Trip;
import torsavik.transit.ui.FooterPane;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Ticker;
import torsavik.ui.DragList;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.ScrollWidget;
import torsavik.ui.Text;
import torsavik.ui.TextWidget;

public class HomePage extends AbstractPage implements DragList.Listener, View.OnClickListener,
  Ticker.Listener, Favorites.Listener {

  private Ticker ticker;
  private DragList content;
  private ProgressBar progressBar;
  private TextWidget outdateText;
  private IconView menuIcon;
  private View nearbyMenu;
  private View planMenu;
  private View routeMenu;
  private View stopMenu;
  private View mapMenu;

  public HomePage(Context context) {
    super(context);
    HeaderPane header = new HeaderPane(context,
      menuIcon = new IconView(context, R.raw.ic_menu, this),
      createHeaderTitle(createText(getApp().getDatabase().getName(), bold()))
    );
    addView(createFrame(header));
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    int validTo = getApp().getDatabase().validTo();
    // A validTo of 0 means no validity date, so no warning is shown.
    if(validTo != 0) {
      layout.addView(
        outdateText = new TextWidget(context)
          .setContent(
            new Text()
              .addIcon(context, R.raw.ic_warning)
              .addText(" ")
              .addText(context, R.string.outdate)
              .addText(" ")
              .addText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Calendars.getDate(validTo)))
          )
          .setBold().setPadding()
      );
    }
    content = new DragList(context, this);
    int count = updateContent();
    layout.addView(content);
    layout.addView(createFill());
    // The banner is decided once from the first count and is not revisited when the favorites
    // change later.
    if(count >= 4) {
      layout.addView(getApp().getAd().createBanner());
    }
    FooterPane footer = new FooterPane(context, this);
    routeMenu = footer.add(R.raw.ic_bus, R.string.routes);
    nearbyMenu = footer.add(R.raw.ic_nearby, R.string.nearby);
    stopMenu = footer.add(R.raw.ic_stop, R.string.stops);
    planMenu = footer.add(R.raw.ic_plan, R.string.plan);
    mapMenu = footer.add(R.raw.ic_map, R.string.map);
    layout.addView(footer);
    addView(new ScrollWidget(context, layout));
    ticker = new Ticker(context, this);
  }

  /**
   * Rebuilds every row from scratch. Each favorite type has its own row class; a favorite of any
   * other type is skipped.
   */
  private int updateContent() {
    content.removeAllViews();
    List<Object> items = getApp().getDatabase().getFavorites().getItems();
    for(Object item : items) {
      View view = null;
      Context context = getContext();
      if(item instanceof Route) {
        view = new RouteItem((Route) item).getView(context);
      }
      else if(item instanceof Stop) {
        view = new StopItem((Stop) item).getView(context);
      }
      else if(item instanceof Stop.Group) {
        view = new StopItem((Stop.Group) item).getView(context);
      }
      else if(item instanceof Route.Section) {
        view = new SectionItem((Route.Section) item).getView(context);
      }
      else if(item instanceof Plan) {
        view = new PlanItem((Plan) item).getView(context);
      }
      else if(item instanceof JSONObject) {
        view = new MissingItem((JSONObject) item).getView(context);
      }
      if(view != null) {
        content.addDragView(view);
      }
    }
    // The count includes favorites that got no row.
    return items.size();
  }

  /**
   * The outdate warning is removed on the first progress report, and the bar is added once to the
   * header frame, child 0.
   */
  public void downloading(int progress) {
    if(outdateText != null) {
      ((ViewGroup) outdateText.getParent()).removeView(outdateText);
      outdateText = null;
    }
    if(progressBar == null) {
      ((ViewGroup) getChildAt(0)).addView(progressBar = createHorizontalBar());
    }
    progressBar.setProgress(progress);
  }

  @Override
  public void dragged(int from, int to) {
    // Passes the move to the stored favorites so their order matches the list.
    getApp().getDatabase().getFavorites().drag(from, to);
  }

  @Override
  public void favoritesUpdated() {
    updateContent();
  }

  @Override
  public void onClick(View view) {
    if(view == menuIcon) {
      getApp().openDrawer();
    }
    else if(view == routeMenu) {
      // Databases with fewer than 1000 routes get the table page; larger ones get the list page.
      getApp().addPage(getApp().getDatabase().getRouteCount() < 1000 ?
        new RouteTablePage(getContext()) : new RouteListPage(getContext()));
    }
    else if(view == nearbyMenu) {
      getApp().addPage(new NearbyPage(getContext()));
    }
    else if(view == stopMenu) {
      getApp().addPage(new StopListPage(getContext()));
    }
    else if(view == planMenu) {
      getApp().addPage(new PlanEditPage(getContext()));
    }
    else if(view == mapMenu) {
      getApp().addPage(new MapPage(getContext()));
    }
  }

  @Override
  public void setEnabled(boolean update) {
    super.setEnabled(update);
    if(update) {
      ticker.resume();
    }
    else {
      ticker.pause();
    }
  }

  @Override
  public void tick(int timeMs) {
    // Only section rows show due times, so every other row is left as it is.
    for(int i = 0, l = content.getChildCount(); i < l; i++) {
      View widget = content.getChildAt(i);
      SectionItem item = Item.getItem(widget, SectionItem.class);
      if(item != null) {
        item.tick(timeMs, widget);
      }
    }
  }

  private class RouteItem extends Item {

    private Route route;

    private RouteItem(Route route) {
      this.route = route;
    }

    @Override
    protected void draw(View view, Painter painter) {
      painter.drawIcon(route.getTypeIcon(), route.getColor());
      painter.drawText(route.getId(), true, route.getColor());
      painter.drawText(route.getName());
    }

    @Override
    protected CharSequence getContentDescription() {
      return route.getId() + " " + route.getName();
    }

    @Override
    protected void onClick(View view) {
      HomePage.this.getApp().addPage(new RoutePage(HomePage.this.getContext(), route));
    }
  }

  private class StopItem extends Item {

    /**
     * Exactly one of group and stop is set, chosen by the constructor used.
     */
    private Stop.Group group;
    private Stop stop;

    private StopItem(Stop.Group group) {
      this.group = group;
    }

    private StopItem(Stop stop) {
      this.stop = stop;
    }

    @Override
    protected void draw(View view, Painter painter) {
      painter.drawIcon(stop != null ? R.raw.ic_stop : R.raw.ic_stops);
      String name;
      if(stop != null) {
        painter.drawText(stop.getId(), true);
        name = stop.getName();
      }
      else {
        // A group row shows its stop count on the right instead of a stop id.
        painter.drawRight("(" + group.getCount() + ")", 13, false);
        name = group.getName();
      }
      painter.drawText(name);
    }

    @Override
    protected CharSequence getContentDescription() {
      return stop != null ? stop.getName() : group.getName();
    }

    @Override
    protected void onClick(View view) {
      HomePage.this.getApp().addPage(stop != null ?
        new StopPage(HomePage.this.getContext(), stop) : new StopPage(HomePage.this.getContext(), group));
    }
  }

  private class SectionItem extends Item {

    private Route.Section section;
    private Trip.Group trips;

    private SectionItem(Route.Section section) {
      this.section = section;
      // Trips are looked up once, when the row is built; tick then advances them.
      this.trips = section.getTrips(HomePage.this.getApp().getDatabase());
    }

    /**
     * Advances the trips to the given time and redraws the row so new due times appear.
     */
    private void tick(int timeMs, View view) {
      trips.tick(timeMs);
      view.invalidate();
    }

    @Override
    protected void draw(View view, Painter painter) {
      Route route = section.getRoute();
      Stop from = section.getFrom();
      Stop to = section.getTo();
      if(route != null) {
        painter.drawIcon(route.getTypeIcon(), route.getColor());
        painter.drawText(route.getId(), true, route.getColor());
      }
      else if(!trips.isEmpty()) {
        Route tripRoute = trips.get(0).getRoute();
        painter.drawIcon(tripRoute.getTypeIcon(), tripRoute.getColor());
      }
      else {
        painter.drawIcon(R.raw.ic_routes);
      }

      boolean due = false;
      // Indexes 2, 1 and 0 are drawn in that order with drawRight; index 0 is the larger bold
      // time, and every other time is followed by a bullet separator. Missing times are skipped.
      for(int i = 2; i >= 0; i--) {
        String time = trips.getDue(i);
        if(time != null) {
          painter.drawRight(time, i == 0 ? 16 : 13, i == 0);
          if(i != 0) {
            painter.drawRight("\u2022", 13, false);
          }
          due = true;
        }
      }
      painter.drawText(from.getName());
      painter.drawIcon(R.raw.ic_to);
      painter.drawText(to.getName());
      // Dots are drawn only when at least one due time was shown.
      if(due) {
        painter.drawDots();
      }
    }

    @Override
    protected CharSequence getContentDescription() {
      return section.getFrom().getName() + " " + section.getTo().getName();
    }

    @Override
    protected void onClick(View view) {
      Route route = section.getRoute();
      Stop from = section.getFrom();
      Stop to = section.getTo();
      // A section with a route opens that route between its two stops; otherwise the section page
      // opens.
      HomePage.this.getApp().addPage(route != null ? new RoutePage(HomePage.this.getContext(), route, from, to) :
        new SectionPage(HomePage.this.getContext(), section));
    }
  }

  private class PlanItem extends Item {

    private Plan plan;

    private PlanItem(Plan plan) {
      this.plan = plan;
    }

    @Override
    protected void draw(View view, Painter painter) {
      painter.drawIcon(R.raw.ic_plan);
    }

    @Override
    protected CharSequence getContentDescription() {
      return "";
    }

    @Override
    protected void onClick(View view) {
      HomePage.this.getApp().addPage(new PlanPage(HomePage.this.getContext(), plan));
    }
  }

  /**
   * Draws a favorite that is held only as JSON, using whatever names the object still carries.
   */
  public static class MissingItem extends Item {

    private JSONObject item;

    public MissingItem(JSONObject item) {
      this.item = item;
    }

    /**
     * Returns null when either key is missing or the lookup fails for any other reason.
     */
    private final String get(String key1, String key2) {
      String value = null;
      try {
        value = item.getJSONObject(key1).getString(key2);
      }
      catch(Throwable e) {}
      return value;
    }

    @Override
    protected void draw(View view, Painter painter) {
      painter.drawIcon(R.raw.ic_warning);
      painter.drawText(get("route", "id"), true);
      String name = get("stop", "name");
      // A stop name wins; otherwise both endpoint names are drawn with an arrow, then the route
      // name, and with none of these the row shows only the icon and id.
      if(name == null) {
        String from = get("from", "name");
        if(from != null) {
          String to = get("to", "name");
          if(to != null) {
            painter.drawText(from);
            painter.drawIcon(R.raw.ic_to);
            painter.drawText(to);
            return;
          }
        }
        name = get("route", "name");
        if(name == null) {
          return;
        }
      }
      painter.drawText(name);
    }

    @Override
    protected void onClick(View view) {
      // The view's context is cast to TransportApp so the missing page can be pushed.
      TransportApp app = (TransportApp) view.getContext();
      app.addPage(new MissingPage(app, item));
    }
  }
}
