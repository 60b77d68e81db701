/*
 * Lists all routes as id badges, grouped into one row group per route type, with a "nearby" group
 * on top. Location updates refresh that group through update. It maps each nearby stop's route
 * indices onto the routes array and rebuilds the blocks only when the sorted result differs. In
 * each type group, routes with equal ids that follow each other share one block. Tapping a shared
 * block opens a selection page; tapping any other block opens that route's RoutePage.
 */
package torsavik.transit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.model.Agency;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.ui.GroupWidget;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.ScrollWidget;
import torsavik.util.LocationClient;

public class RouteTablePage extends AbstractPage
    implements LocationClient.Listener, View.OnClickListener {
  /**
   * Cached height of a two-line route row, measured once and shared by every instance.
   */
  private static int agencyRowHeight;

  private RouteGroup nearbyGroup;
  private IconView searchIcon, backIcon;
  /**
   * Database route array; nearby stops give indices into it.
   */
  private transient Route[] routes;

  public RouteTablePage(Context context) {
    super(context);

    addView(new HeaderPane(context,
        backIcon =
            new IconView(context, R.raw.ic_back, this),
        createHeaderTitle(R.string.routes),
        searchIcon =
            new IconView(context, R.raw.ic_search, this)));

    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);

    nearbyGroup = new RouteGroup(context);
    layout.addView(nearbyGroup);

    // Each distinct route type gets one group, in ascending type order.
    List<Byte> types = new ArrayList<Byte>();
    routes = getApp().getDatabase().getRoutes();
    for (Route r : routes) {
      byte t = r.getType();
      if (!types.contains(t)) {
        types.add(t);
      }
    }
    Collections.sort(types);
    for (byte type : types) {
      layout.addView(new RouteGroup(context, routes, type));
    }

    layout.addView(createFill());
    layout.addView(getApp().getAd().createBanner());
    addView(new ScrollWidget(context, layout));

    // Registers for location updates, which drive the nearby group; disabling the page unregisters
    // it.
    getApp().getLocate().add(this);
  }

  @Override public void onClick(View view) {
    if (view == backIcon) {
      getApp().back();
    } else if (view == searchIcon) {
      // Going back first makes the search page replace this one.
      getApp().back();
      onSearchIconClick();
    }
  }

  @Override public void onLocationChanged(LocationClient l, boolean changed) {
    nearbyGroup.update(l);
    if (changed) {
      routes = null;
    }
  }

  /**
   * Protected, so a subclass may override what a route tap does.
   */
  protected void onRouteItemClick(Route route) {
    getApp().addPage(new RoutePage(getContext(), route));
  }

  protected void onSearchIconClick() {
    getApp().addPage(new RouteListPage(getContext()));
  }

  @Override public void setEnabled(boolean on) {
    super.setEnabled(on);
    if (!on) {
      getApp().getLocate().remove(this);
    }
  }

  /**
   * Row group drawn with a leading icon; blocks flow left to right and wrap.
   */
  private class RouteGroup extends GroupWidget {
    private int iconId;

    private RouteGroup(Context context) {
      super(context);
      iconId = R.raw.ic_nearby;
    }

    private RouteGroup(Context context, Route[] routes, byte type) {
      super(context);
      RouteBlock block = null;
      for (Route r : routes) {
        if (r.getType() != type) {
          continue;
        }
        // addSame compares only with the latest block, so equal ids merge only when they follow
        // each other in the array.
        if (block == null || !block.addSame(r)) {
          if (block == null) {
            // The group icon comes from the first route of the type.
            iconId = r.getTypeIcon();
          }
          add(block = new RouteBlock(r));
        }
      }
    }

    @SuppressWarnings("unchecked")
    private void update(LocationClient lc) {
      // Indices from each stop's route table select entries of the page's routes array; duplicates
      // are skipped and the list is sorted.
      Stop[] stops = getApp().getDatabase()
          .findNearbyStops(lc.getLongitude(), lc.getLatitude(), 24, 600);
      List<Route> rts = new ArrayList<Route>();
      for (Stop s : stops) {
        short[] table = s.getRoutes();
        for (int a : table) {
          if (!rts.contains(routes[a])) {
            rts.add(routes[a]);
          }
        }
      }
      Collections.sort(rts);

      // Blocks are compared by identity and in order, so an unchanged nearby set causes no
      // relayout.
      boolean same = (blocks.size() == rts.size());
      if (same) {
        for (int i = 0, n = blocks.size(); i < n; ++i) {
          if (((RouteBlock) blocks.get(i)).route != rts.get(i)) {
            same = false;
            break;
          }
        }
      }
      if (!same) {
        blocks.clear();
        for (Route r : rts) {
          add(new RouteBlock(r));
        }
        refresh();
      }
    }

    @Override protected void onDraw(Canvas canvas) {
      Painter.get(this, canvas).drawIcon(iconId);

      super.onDraw(canvas);
    }

    @Override protected void setMeasuredDimension(int width) {
      // An empty group takes no height, which hides the nearby group until it has routes.
      if (blocks.isEmpty()) {
        setMeasuredDimension(width, 0);
        return;
      }

      // The first row starts after the icon, and wrapped rows start at 0. Blocks are at least
      // scale(40) wide and are clipped to the width when they wrap. If the icon offset is 50 and
      // blocks are 100 wide in 300, the third block would end at 350, so it moves to the next row.
      int x = g + Painter.get().getIconWidth();
      int y = 0, h = Painter.get().getHeight(16);
      int min = scale(40);
      for (Block block : blocks) {
        int w = Math.max(((RouteBlock) block).measureWidth(), min);
        if (x + w > width) {
          y += h;
          x = 0;
          w = Math.min(w, width);
        }
        block.setBounds(x, y, w, h);
        x += w;
      }
      setMeasuredDimension(width, y + h);
    }

    private class RouteBlock extends Block {
      private List<Route> routes;
      private Route route;

      private RouteBlock(Route route) {
        this.route = route;
      }

      /**
       * Joins r to this block when the ids match, starting the shared list with the block's own
       * route.
       */
      private boolean addSame(Route r) {
        if (!route.getId().equals(r.getId())) {
          return false;
        }
        if (routes == null) {
          routes = new ArrayList<Route>();
          routes.add(route);
        }
        routes.add(r);
        return true;
      }

      private int measureWidth() {
        return (int) Painter.get().getWidth(route.getId(), 16, true) + g * 2;
      }

      @Override protected void draw(Canvas canvas,
          int left, int top, int right, int bottom) {
        Painter.get().drawText(route.getId(),
            null, left, top, right, bottom, 16, true,
            route.getColor());
      }

      /**
       * A single route opens directly, and a merged block lets the user pick among routes with the
       * same id.
       */
      @Override protected void onClick() {
        if (routes == null) {
          onRouteItemClick(route);
        } else {
          getApp().addPage(
              new RouteSelectionPage(getContext(), routes));
        }
      }
    }
  }

  /**
   * Full page listing the routes that share one id, titled with that id.
   */
  private class RouteSelectionPage
      extends AbstractPage implements View.OnClickListener {
    private IconView closeIcon;

    public RouteSelectionPage(Context context, List<Route> routes) {
      super(context);
      addView(new HeaderPane(context,
          closeIcon = new IconView(context, R.raw.ic_clear, this),
          createHeaderTitle(createText(routes.get(0).getId(), bold()))));
      List<Item> items = new ArrayList<Item>();
      for (Route r : routes) {
        items.add(new RouteItem(r));
      }
      ItemList list = new ItemList(context);
      list.setContent(items);
      addView(list);
    }

    @Override public void onClick(View view) {
      if (view == closeIcon) {
        getApp().back();
      }
    }

    private class RouteItem extends Item {
      private Route route;

      private RouteItem(Route route) {
        this.route = route;
      }

      @Override protected void draw(View view, Painter painter) {
        painter.drawIcon(route.getTypeIcon(), route.getColor());
        final float x = painter.getLeft();
        painter.drawText(route.getId(), true, route.getColor());
        painter.drawText(route.getName());
        Agency agency = route.getAgency();
        if (agency != null) {
          painter.newLine();
          painter.setLeft(x);
          painter.drawText(agency.getName(), 13);
        }
      }

      /**
       * Rows with an agency need two text lines, so their height comes from the cached two-size
       * measurement.
       */
      @Override protected int getHeight(int width) {
        return (route.getAgency() != null
          ? (agencyRowHeight == 0
            ? (agencyRowHeight = measureHeight(16, 13)) : agencyRowHeight)
          : super.getHeight(width));
      }

      @Override protected CharSequence getContentDescription() {
        return route.getId() + " " + route.getName();
      }

      /**
       * Closes the selection page before opening the route, so the route page takes its place.
       */
      @Override protected void onClick(View view) {
        getApp().back();
        onRouteItemClick(route);
      }
    }
  }

}
