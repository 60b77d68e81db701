/*
 * Shows the agencies of the current database, one row per agency with the routes it runs and its
 * website. Tapping a row with a website opens it in another app.
 */
package torsavik.transit.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.model.Agency;
import torsavik.transit.model.Database;
import torsavik.transit.model.Route;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;

class CityPage extends AbstractPage implements View.OnClickListener {

  /**
   * Static and measured by the first AgencyItem, so every row on every CityPage shares one
   * three-line height.
   */
  private static transient int agencyHeight;
  private IconView backIcon;

  public CityPage(Context context) {
    super(context);
    Database database = getApp().getDatabase();
    HeaderPane header = new HeaderPane(context,
      backIcon = new IconView(context, R.raw.ic_back, this),
      createHeaderTitle(createText(database.getName(), bold()))
    );
    addView(header);

    Route[] routes = database.getRoutes();
    List<AgencyItem> items = new ArrayList<>();
    for(Agency agency : database.getAgencies()) {
      items.add(new AgencyItem(agency, routes));
    }
    ItemList list = new ItemList(context);
    list.setContent(items);
    addView(list);
  }

  @Override
  public void onClick(View view) {
    if(view == backIcon) {
      getApp().back();
    }
  }

  private class AgencyItem extends Item {

    private Agency agency;
    private Route[] routes;

    private AgencyItem(Agency agency, Route[] routes) {
      if(agencyHeight == 0) {
        agencyHeight = measureHeight(16, 13, 13);
      }
      this.agency = agency;
      // Each row keeps only the routes this agency returns from the database-wide route array.
      this.routes = agency.getRoutes(routes);
    }

    @Override
    protected void draw(View view, Painter painter) {
      if(agency.getUrl() != null) {
        painter.drawRightIcon(R.raw.ic_launch);
      }
      painter.drawText(agency.getName(), true);
      // The count goes on the right, then route ids are drawn in their colors until drawText
      // returns false, which ends the loop.
      if(routes != null) {
        painter.newLine();
        painter.drawRight("(" + routes.length + ")", 13, false);
        for(Route route : routes) {
          if(!painter.drawText(route.getId(), 13, true, route.getColor())) {
            break;
          }
        }
      }
      if(agency.getUrl() != null) {
        painter.newLine();
        painter.drawText(agency.getUrl(), 13);
      }
    }

    @Override
    protected CharSequence getContentDescription() {
      return agency.getName();
    }

    @Override
    protected boolean isClickable() {
      return agency.getUrl() != null;
    }

    @Override
    protected void onClick(View view) {
      // A URL that no installed app can open is ignored without a message.
      try {
        CityPage.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse(agency.getUrl())));
      }
      catch(ActivityNotFoundException e) {}
    }

    @Override
    protected int getHeight(int width) {
      // The height stays the same even when a row has no route line or no URL line.
      return agencyHeight;
    }
  }
}
