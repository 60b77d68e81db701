/*
 * Adds one bike menu entry, an icon and label pair from getMenus; pressing that icon opens a new
 * BikePage built with the "citybike-wien" key.
 */
package torsavik.transit.addon.at;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.AddOn;
import torsavik.transit.addon.BikePage;

@SuppressWarnings("unused")
public class Wien extends AddOn {

    public int[] getMenus() {
        return new int[] { R.raw.ic_bike, R.string.bike };
    }

    public void onMenuPressed(TransportApp app, int result) {
        if(result == R.raw.ic_bike) {
            app.addPage(new BikePage(app, "citybike-wien"));
        }
    }
}
