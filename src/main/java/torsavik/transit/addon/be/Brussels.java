/*
 * Adds one bike menu entry, an icon and label pair from getMenus; pressing that icon opens a new
 * BikePage built with the "#bruxelles" key.
 */
package torsavik.transit.addon.be;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.AddOn;
import torsavik.transit.addon.BikePage;

@SuppressWarnings("unused")
public class Brussels extends AddOn {

    public int[] getMenus() {
        return new int[] { R.raw.ic_bike, R.string.bike };
    }

    public void onMenuPressed(TransportApp app, int result) {
        if(result == R.raw.ic_bike) {
            app.addPage(new BikePage(app, "#bruxelles"));
        }
    }
}
