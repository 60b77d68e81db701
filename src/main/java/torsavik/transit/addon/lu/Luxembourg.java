/*
 * Gives Luxembourg a single bike menu entry that opens a BikePage keyed by "#luxembourg".
 */
package torsavik.transit.addon.lu;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.AddOn;
import torsavik.transit.addon.BikePage;

public class Luxembourg extends AddOn {
   @Override
   public int[] getMenus() {
      // The array holds icon and label pairs, so one entry takes two slots.
      return new int[] {R.raw.ic_bike, R.string.bike};
   }

   @Override
   public void onMenuPressed(TransportApp app, int menuId) {
      // Menu IDs other than the bike icon are ignored.
      if (menuId == R.raw.ic_bike) {
         app.addPage(new BikePage(app, "#luxembourg"));
      }
   }
}
