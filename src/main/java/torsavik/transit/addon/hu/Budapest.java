/*
 * Adds a bike menu entry whose page overrides download to fetch a live JSON feed and flatten its
 * countries, cities and places into BikeItems. getJSONObjectList turns a named JSON array into a
 * Java array so the three nested loops can walk that hierarchy.
 */
package torsavik.transit.addon.hu;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.transit.addon.AddOn;
import torsavik.transit.addon.BikePage;

@SuppressWarnings("unused")
public class Budapest extends AddOn {

    /**
     * A missing key yields an empty array, so the enclosing loop runs zero times; explicit JSON
     * null entries become null elements.
     */
    private static JSONObject[] getJSONObjectList(JSONObject root, String name) throws JSONException {

        JSONArray array = root.has(name) ? root.getJSONArray(name) : null;

        JSONObject[] list = new JSONObject[array != null ? array.length() : 0];

        for(int i = 0; i < list.length; i++) {
            list[i] = array.isNull(i) ? null : array.getJSONObject(i);
        }

        return list;
    }

    public int[] getMenus() {
        return new int[] { R.raw.ic_bike, R.string.bike };
    }

    public void onMenuPressed(TransportApp app, int result) {
        if(result == R.raw.ic_bike) {
            app.addPage(new BikePage(app, null) {

                @Override
                protected String download(List<BikeItem> items) throws IOException, JSONException {

                    JSONObject[] countries = getJSONObjectList(new JSONObject(download("https://maps.nextbike.net/maps/nextbike-live.json?city=699&domains=bh")), "countries");

                    for (JSONObject country : countries) {

                        JSONObject[] cities = getJSONObjectList(country, "cities");

                        for (JSONObject city : cities) {

                            JSONObject[] places = getJSONObjectList(city, "places");

                            for (JSONObject place : places) {

                                // Names look like "1234-Street": split into code and street
                                String name = place.optString("name");
                                String street = null;
                                // For "0042-Park Road", charAt(4) is '-', giving name "0042" and
                                // street "Park Road"; names of five or fewer characters, or
                                // without the dash there, keep the whole name and a null street.
                                if(name != null && name.length() > 5 && name.charAt(4) == '-') {
                                    street = name.substring(5);
                                    name = name.substring(0, 4);
                                }

                                // Longitude is passed before latitude; optDouble yields NaN and
                                // optInt yields 0 for absent fields, so incomplete places still
                                // produce items.
                                items.add(new BikeItem(name, street, (float)place.optDouble("lng"), (float)place.optDouble("lat"), place.optInt("bike_racks"), place.optInt("bikes")));
                            }
                        }
                    }
                    // All results reach the caller through items; no string is returned.
                    return null;
                }
            });
        }
    }
}
