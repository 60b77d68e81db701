package torsavik.transit.addon.sg.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torsavik.util.LocationClient;

/**
 * Bike parking.
 */
public class Bike implements Comparable<Bike> {
   /**
    * Street or place description
    */
   private String description;

   /**
    * Distance to location
    */
   private float distance;

   /**
    * Type
    */
   private int type;

   /**
    * Number of bike racks
    */
   private int count;

   /**
    * True if shelter available
    */
   private boolean shelter;

   /**
    * getDistance takes longitude before latitude. A missing field throws JSONException and aborts
    * the whole list.
    */
   private Bike(JSONObject json, LocationClient location)
         throws JSONException {
      this.description = json.getString("Description");
      this.distance = location.getDistance(
         json.getDouble("Longitude"), json.getDouble("Latitude"));
      // 0 for "Yellow Box", 1 for "Racks", -1 for any other value.
      this.type = getValue(json.getString("RackType"),
         "Yellow Box", "Racks");
      this.count = json.getInt("RackCount");
      // Only an exact "Y" counts as sheltered.
      this.shelter = "Y".equals(json.getString("ShelterIndicator"));
   }

   /**
    * Index of value into array.
    *
    * @param s      Value String
    * @param values Possible values
    * @return Value index
    */
   private static int getValue(String s, String... values) {
      for (int i = 0; i < values.length; i++) {
         if (s.equals(values[i])) {
            return i;
         }
      }
      // Not found, including for an empty values list.
      return -1;
   }

   /**
    * Return bike parking list.
    *
    * @param location GPS position
    * @return List (Never null, can be empty).
    * @throws IOException No connection.
    * @throws JSONException Unable to parse response.
    */
   public static List<Bike> list(LocationClient location)
         throws IOException, JSONException {
      // Asks the server for parking around the given position with Dist=2. One bad entry fails the
      // whole call.
      JSONArray array = new JSONObject(Server.download(
         "BicycleParkingv2?Lat=" + location.getLatitude() +
         "&Long=" + location.getLongitude() + "&Dist=2"))
         .getJSONArray("value");
      List<Bike> list = new ArrayList<Bike>();
      int length = array.length();
      for (int i = 0; i < length; i++) {
         list.add(new Bike(array.getJSONObject(i), location));
      }
      // Nearest first, using the distance computed at construction.
      Collections.sort(list);
      return list;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int compareTo(Bike other) {
      return Float.compare(distance, other.distance);
   }

   public int getCount() {
      return count;
   }

   public String getDescription() {
      return description;
   }

   public float getDistance() {
      return distance;
   }

   public int getType() {
      return type;
   }

   public boolean isShelter() {
      return shelter;
   }
}
