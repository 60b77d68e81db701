package torsavik.transit.addon.sg.net;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;

/**
 * Bus arrival time.
 */
public class BusArrival {
   /**
    * Service list
    */
   private Service[] services;

   /**
    * Create object from server response.
    *
    * @param stopId    Stop ID
    * @param routes    All routes
    * @param stops     All stops
    * @throws IOException    No connection.
    * @throws ParseException Unable to parse timestamp.
    * @throws JSONException  Unable to parse response.
    */
   public BusArrival(String stopId, Route[] routes, Stop[] stops)
         throws IOException, ParseException, JSONException {
      // One request per stop. The result is sorted by route index.
      JSONArray array = new JSONObject(Server.download(
         "BusArrivalv2?BusStopCode=" + stopId))
         .getJSONArray("Services");
      List<Service> list = new ArrayList<Service>();
      int length = array.length();
      for (int i = 0; i < length; i++) {
         list.add(new Service(array.getJSONObject(i), routes, stops));
      }
      // Services whose route was not found compare equal to every other service.
      Collections.sort(list);
      services = list.toArray(new Service[list.size()]);
   }

   public Service[] getServices() {
      return services;
   }

   /**
    * Bus service.
    */
   public static class Service implements Comparable<Service> {
      /**
       * Route
       */
      private Route route;

      /**
       * Current, next and subsequent arrivals
       */
      private Arrival[] arrivals;

      /**
       * Create object from server response.
       *
       * @param json   Source server response
       * @param routes All routes
       * @param stops  All stops
       * @throws ParseException Unable to parse timestamp.
       * @throws JSONException  Unable to parse response.
       */
      private Service(JSONObject json, Route[] routes, Stop[] stops)
            throws ParseException, JSONException {
         String routeId = json.getString("ServiceNo");
         // route stays null when no known route has this ServiceNo.
         for (Route route: routes) {
            if (route.getId().equals(routeId)) {
               this.route = route;
               break;
            }
         }
         int i;
         // Slots 0 to 2 match NextBus, NextBus2 and NextBus3. A slot stays null when its key is
         // missing or its OriginCode is empty.
         arrivals = new Arrival[3];
         String[] names = new String[] {
            "NextBus", "NextBus2", "NextBus3"
         };
         for (i = 0; i < 3; i++) {
            if (json.has(names[i])) {
               JSONObject bus = json.getJSONObject(names[i]);
               if (!bus.getString("OriginCode").isEmpty()) {
                  arrivals[i] = new Arrival(bus, stops);
               }
            }
         }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int compareTo(Service service) {
         // Services without a known route come after all others.
         return route != null && service.route != null ?
            route.getIndex() - service.route.getIndex() : (route == null ? 1 : 0) - (service.route == null ? 1 : 0);
      }

      /**
       * Return arrival.
       *
       * @param type Type index (NextBus, NextBus2, NextBus3)
       * @return Arrival or null
       */
      public Arrival getArrival(int type) {
         // type must be 0, 1 or 2, or this throws ArrayIndexOutOfBoundsException. The result may
         // be null.
         return arrivals[type];
      }

      /**
       * Return route.
       *
       * @return Route
       */
      public Route getRoute() {
         return route;
      }

      /**
       * Update due times of all arrivals, return true
       * when an update is required.
       *
       * @param now Current time in millis
       * @return True when an update is required.
       */
      public boolean tick(long now) {
         boolean update = false;
         Arrival a;
         for (int i = 0; i < 3; i++) {
            a = arrivals[i];
            if (a != null) {
               // a.tick is evaluated before update, so every arrival is refreshed even after an
               // earlier one already changed.
               if (a.tick(now) || update) {
                  update = true;
               }
            }
         }
         return update;
      }
   }

   /**
    * Bus arrival information.
    */
   public static class Arrival {
      /**
       * Static and shared by all instances. SimpleDateFormat is not synchronized, so parsing must
       * stay on one thread. The Z pattern expects an offset such as "+0800".
       */
      private transient static final DateFormat format =
         new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
      /**
       * Formats in the device default locale and time zone.
       */
      private transient static final DateFormat tformat =
         DateFormat.getTimeInstance(DateFormat.SHORT);

      /**
       * Service type (SD, DD, BD)
       */
      private int type;

      /**
       * Crowding value (SEA, SDA, LSD)
       */
      private int load;

      /**
       * First, last arrival bus stops
       */
      private Stop from, to;

      /**
       * Wheelchair boarding
       */
      private boolean wheelchair;

      /**
       * Arrival time
       */
      private long time;

      /**
       * Arrival time, formatted
       */
      private transient String min;

      /**
       * Arrival time description
       */
      private transient String due;

      /**
       * Create object from server response.
       *
       * @param json  Source server response
       * @param stops All stops
       * @throws ParseException Unable to parse timestamp.
       * @throws JSONException  Unable to parse response.
       */
      private Arrival(JSONObject json, Stop[] stops)
            throws ParseException, JSONException {
         from = getStop(json.getString("OriginCode"), stops);
         to = getStop(json.getString("DestinationCode"), stops);
         String time = json.getString("EstimatedArrival");
         // Turn a "+08:00" zone offset into "+0800" for the parser
         if (time.endsWith(":00")) {
            // For example, "...+08:00" becomes "...+0800".
            time = time.substring(0, time.length() - 3) + "00";
         }
         this.time = format.parse(time).getTime();
         // Formatted once here and not refreshed by tick.
         this.min = tformat.format(new Date(this.time));
         // 0 for SEA, 1 for SDA, 2 for LSD, -1 for any other value.
         this.load = getValue(json.getString("Load"),
            "SEA", "SDA", "LSD");
         this.wheelchair = "WAB".equals(json.getString("Feature"));
         // 0 for SD, 1 for DD, 2 for BD, -1 for any other value.
         this.type = getValue(json.getString("Type"),
            "SD", "DD", "BD");
      }

      /**
       * Return stop from list by ID.
       *
       * @param stopId Stop ID
       * @param stops  All stops
       * @return Stop or null
       */
      private static Stop getStop(String stopId, Stop[] stops) {
         // Matches on the end of the raw name, so the first stop whose raw name ends with the code
         // wins. Returns null when none does.
         for (Stop stop: stops) {
            if (stop.getRawName().endsWith(stopId)) {
               return stop;
            }
         }
         return null;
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
         return -1;
      }

      /**
       * Update due time, return true when it changes.
       *
       * @param now Current time in millis
       * @return True when an update is required.
       */
      private boolean tick(long now) {
         String current = due;
         // Integer division truncates toward zero. For example, 125400 ms left gives 125 s, shown
         // as "2'". -30 s gives "-30\"", and -150 s gives "-2'".
         long timeLeft = (time - now) / 1000;
         if (timeLeft == 0) {
            due = "0";
         } else if (timeLeft < 60 && timeLeft > -60) {
            due = timeLeft + "\"";
         } else {
            due = (timeLeft / 60) + "'";
         }
         // The first call always returns true, because due starts as null.
         return !due.equals(current);
      }

      /**
       * Return time left, in seconds (X") or minutes (X').
       *
       * @return String
       */
      public String getDue() {
         // Null until tick has been called at least once.
         return due;
      }

      /**
       * Return first stop.
       *
       * @return Stop
       */
      public Stop getFrom() {
         return from;
      }

      /**
       * Return load index (SEA, SDA, LSD)
       *
       * @return Load
       */
      public int getLoad() {
         return load;
      }

      /**
       * Return time
       *
       * @return Time
       */
      public String getTime() {
         // Clock time text, not millis.
         return min;
      }

      /**
       * Return last stop.
       *
       * @return Stop
       */
      public Stop getTo() {
         return to;
      }

      /**
       * Return type index (SD, DD, BD)
       *
       * @return Type
       */
      public int getType() {
         return type;
      }

      /**
       * Return true if theres a wheelchair space.
       *
       * @return True if wheelchair space
       */
      public boolean isWheelchair() {
         return wheelchair;
      }
   }
}
