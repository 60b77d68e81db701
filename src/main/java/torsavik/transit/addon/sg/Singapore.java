/*
 * Supplies a HomePane as the home view and a custom menu of seven icon and label pairs, then maps
 * each menu press to a pane. Favorites only returns to the HomePane. Every other entry first asks
 * the app to go back to an open pane of the matching class, and builds and adds a new pane only
 * when none is found. Unknown IDs change nothing.
 */
package torsavik.transit.addon.sg;

import android.content.Context;
import android.view.View;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.AddOn;
import torsavik.transit.addon.sg.view.AlertPane;
import torsavik.transit.addon.sg.view.BikePane;
import torsavik.transit.addon.sg.view.HomePane;
import torsavik.transit.addon.sg.view.NearbyPane;
import torsavik.transit.addon.sg.view.ParkingPane;
import torsavik.transit.addon.sg.view.RouteTablePane;
import torsavik.transit.addon.sg.view.StopListPane;
import torsavik.transit.view.AbstractPage;

/**
 * Transport and mobility app provider for Singapore.
 */
public class Singapore extends AddOn {
   /**
    * {@inheritDoc}
    */
   @Override
   public View getHomePage(Context context) {
      return new HomePane(context);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int[] getMenus() {
      // There are seven icon and label pairs, and each icon resource is the menu ID that
      // onMenuPressed matches.
      return new int[] {
         R.raw.ic_favorite_on, R.string.favorites,
         R.raw.ic_bus,         R.string.routes,
         R.raw.ic_nearby,      R.string.nearby,
         R.raw.ic_stop,        R.string.stops,
         R.raw.ic_parking,     R.string.parking,
         R.raw.ic_bike,        R.string.bicycle,
         R.raw.ic_status,      R.string.status
      };
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean hasCustomMenu() {
      // Always true, so this add-on reports its menu as custom.
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onMenuPressed(TransportApp app, int menuId) {
      // Favorites never creates a page, and the result of backTo is ignored here.
      if (menuId == R.raw.ic_favorite_on) {
         app.backTo(HomePane.class);
      } else {
         AbstractPage page;
         if (menuId == R.raw.ic_bus) {
            // A true result means an open RouteTablePane was reached, so the method returns early
            // and no second copy is pushed. The branches below follow the same pattern.
            if (app.backTo(RouteTablePane.class)) {
               return;
            }
            page = new RouteTablePane(app);
         } else if (menuId == R.raw.ic_nearby) {
            if (app.backTo(NearbyPane.class)) {
               return;
            }
            page = new NearbyPane(app);
         } else if (menuId == R.raw.ic_stop) {
            if (app.backTo(StopListPane.class)) {
               return;
            }
            page = new StopListPane(app);
         } else if (menuId == R.raw.ic_parking) {
            if (app.backTo(ParkingPane.class)) {
               return;
            }
            page = new ParkingPane(app);
         } else if (menuId == R.raw.ic_bike) {
            if (app.backTo(BikePane.class)) {
               return;
            }
            page = new BikePane(app);
         } else if (menuId == R.raw.ic_status) {
            if (app.backTo(AlertPane.class)) {
               return;
            }
            page = new AlertPane(app);
         } else {
            // Unrecognised IDs leave before addPage, so page is always assigned when that call is
            // reached.
            return;
         }
         app.addPage(page);
      }
   }
}
