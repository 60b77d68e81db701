package torsavik.transit.addon.sg.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Train service alert.
 */
public class Alert {
   /**
    * Text shown for the alert
    */
   private String text;

   private Alert(String text) {
      this.text = text;
   }

   /**
    * Download and parse the train service alerts: one per message, then one per affected segment.
    *
    * @return List (never null, empty when trains run normally)
    * @throws IOException No connection.
    * @throws JSONException Unable to parse response.
    */
   public static List<Alert> list() throws IOException, JSONException {
      JSONObject value = new JSONObject(Server.download("TrainServiceAlerts"))
         .getJSONObject("value");
      List<Alert> list = new ArrayList<Alert>();
      JSONArray messages = value.optJSONArray("Message");
      for (int i = 0; messages != null && i < messages.length(); i++) {
         list.add(new Alert(messages.getJSONObject(i).getString("Content")));
      }
      JSONArray segments = value.optJSONArray("AffectedSegments");
      for (int i = 0; segments != null && i < segments.length(); i++) {
         JSONObject segment = segments.getJSONObject(i);
         list.add(new Alert(segment.getString("Line") + " (" + segment.optString("Direction") + "): " +
            segment.optString("Stations")));
      }
      return list;
   }

   @Override
   public String toString() {
      return text;
   }
}
