/*
 * Offers one bike menu entry for Vilnius, and pressing it pushes a BikePage keyed by "#vilnius".
 */
package torsavik.transit.addon.lt;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.AddOn;
import torsavik.transit.addon.BikePage;

/**
 * Transport and mobility app provider for Vilnius (Lithuania).
 */
public class Vilnius extends AddOn {

   /**
    * {@inheritDoc}
    */
   @Override
   public int[] getMenus() {
      // The array holds flat pairs of icon resource then label string, one pair per menu entry.
      return new int[] {
         R.raw.ic_bike, R.string.bike,
      };
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onMenuPressed(TransportApp app, int menuId) {
      // The menu ID is compared with the icon resource from getMenus, so that icon also serves as
      // the entry's ID.
      if (menuId == R.raw.ic_bike) {
         app.addPage(new BikePage(app, "#vilnius"));
      }
   }
}
