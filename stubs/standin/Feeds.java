// Stand-in for the outside feeds that the city add-ons read (bike networks, status feeds,
// Singapore's LTA DataMall), part of the network stand-in (Network). Each host answers from the
// data files in stubs/data/feeds/<host>/, selected by path and query as the real service selects
// them; DataMall's bus arrivals are timed from now and its bicycle parking is chosen by distance.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Feeds {

  private Feeds() {
  }

  static void register() {
    String[] plain = {"api.citybik.es", "tfl.gov.uk", "www.octranspo.com", "www.njtransit.com", "web.mta.info", "api.511.org"};
    for (String host : plain) {
      // Each of these hosts ignores the method, query and headers and answers only by the last
      // path segment, so requests that the real service would filter differently get the same file
      // here.
      Network.register(host, (method, path, query, headers) -> file(host, last(path)));
    }
    Network.register("api.jcdecaux.com", (method, path, query, headers) ->
        query.containsKey("apiKey") ? file("api.jcdecaux.com", query.get("contract")) : null);
    Network.register("www.sto.ca", (method, path, query, headers) -> file("www.sto.ca", query.get("id") + "-" + query.get("L")));
    Network.register("maps.nextbike.net", (method, path, query, headers) -> json(() -> nextbike(query)));
    Network.register("datamall2.mytransport.sg", (method, path, query, headers) -> {
      // Any non-empty AccountKey header is accepted here, while the real DataMall checks the key
      // itself.
      if (headers.getOrDefault("accountkey", "").isEmpty()) {
        return new Network.Reply(401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8), 0);
      }
      String service = last(path);
      if ("BusArrivalv2".equals(service)) {
        return json(() -> arrivals(query.get("BusStopCode")));
      }
      if ("BicycleParkingv2".equals(service)) {
        return json(() -> racks(query));
      }
      return file("datamall2.mytransport.sg", service);
    });
  }

  private interface Answer {

    Object get() throws IOException, JSONException;
  }

  private static Network.Reply json(Answer answer) throws IOException {
    try {
      Object body = answer.get();
      return body == null ? null : Network.Reply.text("application/json", body.toString());
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  private static String last(String path) {
    String[] parts = path.split("/");
    return parts.length == 0 ? "" : parts[parts.length - 1];
  }

  private static File find(String host, String name) {
    for (String ending : new String[] {"", ".json", ".xml"}) {
      File file = new File(DataServer.root, "feeds/" + host + "/" + name + ending);
      if (name != null && !name.contains("..") && file.isFile()) {
        return file;
      }
    }
    return null;
  }

  private static Network.Reply file(String host, String name) throws IOException {
    File file = find(host, name);
    if (file == null) {
      return null;
    }
    String type = file.getName().endsWith(".json") ? "application/json" : "text/xml";
    return new Network.Reply(200, type + "; charset=utf-8", Files.readAllBytes(file.toPath()), file.lastModified());
  }

  private static JSONObject read(String host, String name) throws IOException, JSONException {
    return new JSONObject(Files.readString(find(host, name).toPath()));
  }

  /** nextbike's live feed keeps only the city asked for, under its country. */
  private static JSONObject nextbike(Map<String, String> query) throws IOException, JSONException {
    JSONObject all = read("maps.nextbike.net", "nextbike-live");
    JSONArray countries = new JSONArray();
    for (int i = 0; i < all.getJSONArray("countries").length(); i++) {
      JSONObject country = all.getJSONArray("countries").getJSONObject(i);
      JSONArray cities = new JSONArray();
      for (int j = 0; j < country.getJSONArray("cities").length(); j++) {
        JSONObject city = country.getJSONArray("cities").getJSONObject(j);
        if (String.valueOf(city.getInt("uid")).equals(query.get("city"))) {
          cities.put(city);
        }
      }
      if (cities.length() > 0) {
        countries.put(country.put("cities", cities));
      }
    }
    return new JSONObject().put("countries", countries);
  }

  /** The services of one stop; each arrival's "in" minutes become a time from now (UTC+8). */
  private static JSONObject arrivals(String stop) throws IOException, JSONException {
    JSONArray services = read("datamall2.mytransport.sg", "BusArrivalv2").optJSONArray(String.valueOf(stop));
    DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.ofHours(8)).withNano(0);
    for (int i = 0; services != null && i < services.length(); i++) {
      for (String next : new String[] {"NextBus", "NextBus2", "NextBus3"}) {
        JSONObject bus = services.getJSONObject(i).optJSONObject(next);
        if (bus != null && bus.has("in")) {
          bus.put("EstimatedArrival", format.format(now.plusMinutes(bus.getInt("in"))));
          bus.remove("in");
        }
      }
    }
    return new JSONObject().put("BusStopCode", stop).put("Services", services != null ? services : new JSONArray());
  }

  /** The racks within Dist km of Lat/Long. */
  private static JSONObject racks(Map<String, String> query) throws IOException, JSONException {
    JSONArray all = read("datamall2.mytransport.sg", "BicycleParkingv2").getJSONArray("value");
    double lat = Double.parseDouble(query.get("Lat")), lon = Double.parseDouble(query.get("Long"));
    double dist = Double.parseDouble(query.getOrDefault("Dist", "0.5"));
    JSONArray value = new JSONArray();
    for (int i = 0; i < all.length(); i++) {
      JSONObject rack = all.getJSONObject(i);
      double dy = rack.getDouble("Latitude") - lat, dx = (rack.getDouble("Longitude") - lon) * Math.cos(Math.toRadians(lat));
      if (Math.sqrt(dx * dx + dy * dy) * 111.32 <= dist) {
        value.put(rack);
      }
    }
    return new JSONObject().put("value", value);
  }
}
