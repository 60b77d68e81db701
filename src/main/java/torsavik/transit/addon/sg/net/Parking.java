package torsavik.transit.addon.sg.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torsavik.transit.util.Accent;
import torsavik.util.LocationClient;

/**
 * Car park availability.
 */
public class Parking implements Comparable<Parking> {
   /**
    * Parking ID
    */
   private String id;

   /**
    * Agency
    */
   private String agency;

   /**
    * Area
    */
   private String area;

   /**
    * Building name
    */
   private String development;

   /**
    * Latitude and Longitude
    */
   private float lat, lon;

   /**
    * Distance
    */
   private float distance;

   /**
    * Car lots.
    */
   private int car = -1;

   /**
    * Truck lots.
    */
   private int truck = -1;

   /**
    * Scooter lots.
    */
   private int scooter = -1;

   /**
    * True if sheltered
    */
   private boolean shelter;

   /**
    * Create object from server response.
    *
    * @param json   Source server response
    * @throws JSONException Unable to parse response.
    */
   private Parking(JSONObject json) throws JSONException {
      // Each JSON entry carries a single lot type, so one carpark can arrive as several entries
      // that list() merges.
      this.id = json.getString("CarParkID");
      this.area = json.getString("Area");
      this.development = json.getString("Development");
      // With no area, area becomes null and the development name is recased with Accent.checkCase.
      if (area == null || area.isEmpty()) {
         area = null;
         development = Accent.checkCase(development);
      }
      // Location is read as latitude, a space, then longitude. When there is no space or parsing
      // fails, the coordinate stays 0, which updateDistance treats as unknown.
      String value = json.getString("Location");
      int i;
      if (value != null) {
         i = value.indexOf(' ');
      } else {
         i = -1;
      }
      if (i != -1) {
         try {
            lat = Float.parseFloat(value.substring(0, i));
            lon = Float.parseFloat(value.substring(i + 1));
         } catch (NumberFormatException e) {
            System.err.println(value);
         }
      }
      // C is car, H is truck and Y is scooter. Any other type leaves all three counts at -1,
      // meaning no data.
      String type = json.getString("LotType");
      int count = json.getInt("AvailableLots");
      if ("C".equals(type)) {
         car = count;
      } else if ("H".equals(type)) {
         truck = count;
      } else if ("Y".equals(type)) {
         scooter = count;
      }
      agency = json.getString("Agency");
   }

   /**
    * Add values from other object to this one.
    *
    * @param other Other object.
    */
   private void add(Parking other) {
      // Copies only the first count that other has set. Since a parsed entry sets at most one, a
      // later entry of the same type overwrites the earlier value.
      if (other.car != -1) {
         car = other.car;
      } else if (other.truck != -1) {
         truck = other.truck;
      } else if (other.scooter != -1) {
         scooter = other.scooter;
      }
   }

   /**
    * Return true is two strings are the same
    *
    * @param s1 String 1
    * @param s2 String 2
    * @return True if same
    */
   private static final boolean equals(String s1, String s2) {
      // Null-safe: two nulls count as equal.
      return s1 == null ? s2 == null : s1.equals(s2);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int compareTo(Parking other) {
      // distance is 0 until updateDistance is called, so call it before sorting.
      return Float.compare(distance, other.distance);
   }

   /**
    * Download and parse list of carparks from server.
    *
    * @return List (never null, empty if no carparks)
    * @throws IOException No connection.
    * @throws JSONException Unable to parse response.
    */
   public static List<Parking> list() throws IOException, JSONException {
      // Entries for which same() is true are merged into the first one seen, by a linear scan over
      // the list built so far.
      JSONArray array = new JSONObject(Server.download("CarParkAvailabilityv2"))
         .getJSONArray("value");
      List<Parking> list = new ArrayList<Parking>();
      Parking parking, previous;
      int length = array.length();
      for (int i = 0; i < length; i++) {
         parking = new Parking(array.getJSONObject(i));
         previous = null;
         for (Parking pp: list) {
            if (parking.same(pp)) {
               previous = pp;
               break;
            }
         }
         if (previous == null) {
            list.add(parking);
         } else {
            previous.add(parking);
         }
      }
      // Not sorted, and distances are not yet set.
      return list;
   }

   /**
    * Return true if two carparks are identical.
    *
    * @param other Other carpark
    * @return True if the same
    */
   private boolean same(Parking other) {
      return lat == other.lat && lon == other.lon &&
         shelter == other.shelter &&
         equals(id, other.id) && equals(area, other.area) &&
         equals(development, other.development) &&
         equals(agency, other.agency);
   }

   /**
    * Return agency.
    *
    * @return Agency
    */
   public String getAgency() {
      return agency;
   }

   /**
    * Return area.
    *
    * @return Area
    */
   public String getArea() {
      return area;
   }

   /**
    * Return number of cars.
    *
    * @return Car parking spots
    */
   public int getCar() {
      return car;
   }

   /**
    * Building name
    *
    * @return Building name
    */
   public String getDevelopment() {
      return development;
   }

   /**
    * Distance from current location
    *
    * @return Distance
    */
   public float getDistance() {
      return distance;
   }

   /**
    * Return ID.
    *
    * @return ID
    */
   public String getId() {
      return id;
   }

   /**
    * Number of scooters.
    *
    * @return Parking spots
    */
   public int getScooter() {
      return scooter;
   }

   /**
    * Number of trucks.
    *
    * @return Parking spots
    */
   public int getTruck() {
      return truck;
   }

   /**
    * Return true if sheltered
    *
    * @return True if shelter
    */
   public boolean isShelter() {
      return shelter;
   }

   /**
    * Update distance to current location.
    *
    * @param location GPS position
    */
   public void updateDistance(LocationClient location) {
      // A 0 coordinate counts as missing. Float.MAX_VALUE makes such carparks sort last.
      distance = lon == 0 || lat == 0 ? Float.MAX_VALUE :
         location.getDistance(lon, lat);
   }
}
