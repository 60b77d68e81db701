/*
 * Downloads the Taxi-Availability resource and parses it as a JSON object. A failed download or a
 * failed parse is thrown from the constructor.
 */
package torsavik.transit.addon.sg.net;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taxi availability.
 */
public class Taxi {
   public Taxi() throws IOException, JSONException {
      new JSONObject(
         Server.download("Taxi-Availability"));
   }
}
