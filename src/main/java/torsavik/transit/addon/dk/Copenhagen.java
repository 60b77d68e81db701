/*
 * Extends the empty Denmark defaults rather than AddOn directly, adding a bike menu entry whose
 * icon press opens a BikePage built with "bycyklen".
 */
package torsavik.transit.addon.dk;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.BikePage;

public class Copenhagen extends Denmark {

    public int[] getMenus() {
        return new int[] { R.raw.ic_bike, R.string.bike };
    }

    public void onMenuPressed(TransportApp app, int result) {
        if(result == R.raw.ic_bike) {
            app.addPage(new BikePage(app, "bycyklen"));
        }
    }
}
