/*
 * Adds one bike menu entry, an icon and label pair; pressing that icon opens a new BikePage built
 * with the "citybikes-helsinki" key.
 */
package torsavik.transit.addon.fi;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.AddOn;
import torsavik.transit.addon.BikePage;

public class Helsinki extends AddOn {

    public int[] getMenus() {
        return new int[] { R.raw.ic_bike, R.string.bike };
    }

    public void onMenuPressed(TransportApp app, int result) {
        if(result == R.raw.ic_bike) {
            app.addPage(new BikePage(app, "citybikes-helsinki"));
        }
    }
}
