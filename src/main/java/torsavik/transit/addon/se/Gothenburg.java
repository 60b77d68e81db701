/*
 * Gives Gothenburg one bike menu entry, and pressing it adds a BikePage keyed by "#goteborg".
 */
package torsavik.transit.addon.se;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.AddOn;
import torsavik.transit.addon.BikePage;

/**
 * Transport and mobility app provider for Gothenburg (Sweden).
 */
public class Gothenburg extends AddOn {
   /**
    * {@inheritDoc}
    */
   @Override
   public int[] getMenus() {
      // The array holds one icon and label pair, and the icon resource is the ID that
      // onMenuPressed later receives.
      return new int[] {R.raw.ic_bike, R.string.bike};
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onMenuPressed(TransportApp app, int menuId) {
      // Other menu IDs fall through and no page is added.
      if (menuId == R.raw.ic_bike) {
         app.addPage(new BikePage(app, "#goteborg"));
      }
   }
}
