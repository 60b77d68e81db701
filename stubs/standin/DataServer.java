// Stand-in for the app's data server (RemoteFile.server, host files.example), which can't be had
// here. It builds its answers for real from the made-up GTFS folders in stubs/data/gtfs/<id>/ and
// the city list stubs/data/cities.txt, in the app's own binary formats (what transit/model reads):
// "index" is the city list, any other name one city's timetable, served gzipped as <name>.gz with
// Last-Modified (the source folder's time) and Content-Length.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

public final class DataServer {

  /** The folder holding cities.txt and gtfs/; tests may point it at a copy. */
  public static File root = new File("stubs/data");

  private DataServer() {
  }

  static void register() {
    Network.register("files.example", (method, path, query, headers) -> {
      String prefix = "/transit/gtfs/";
      if (!path.startsWith(prefix) || !path.endsWith(".gz")) {
        return null;
      }
      String name = path.substring(prefix.length(), path.length() - 3);
      File folder = "index".equals(name) ? new File(root, "gtfs") : new File(root, "gtfs/" + name);
      if (name.contains("/") || !folder.isDirectory()) {
        return null;
      }
      byte[] data = gzip("index".equals(name) ? index() : city(name));
      return new Network.Reply(200, "application/octet-stream", data, modified(folder));
    });
  }

  static String httpDate(long time) {
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(new Date(time));
  }

  /** A city's time is its folder's; the index's is the newest of them all. */
  private static long modified(File folder) {
    long time = folder.lastModified();
    File[] children = folder.listFiles(File::isDirectory);
    for (File child : children == null ? new File[0] : children) {
      time = Math.max(time, child.lastModified());
    }
    return time;
  }

  private static byte[] gzip(byte[] data) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
      out.write(data);
    }
    return bytes.toByteArray();
  }

  // ---- text input

  /** Rows of a comma-separated file with a header line, each row keyed by column name. */
  static List<Map<String, String>> table(File file) throws IOException {
    List<Map<String, String>> rows = new ArrayList<>();
    if (!file.exists()) {
      return rows;
    }
    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    List<String> names = split(lines.get(0).replace("\uFEFF", ""));
    for (String line : lines.subList(1, lines.size())) {
      if (line.isBlank()) {
        continue;
      }
      List<String> values = split(line);
      Map<String, String> row = new HashMap<>();
      for (int i = 0; i < names.size(); i++) {
        row.put(names.get(i).trim(), i < values.size() ? values.get(i).trim() : "");
      }
      rows.add(row);
    }
    return rows;
  }

  private static List<String> split(String line) {
    List<String> values = new ArrayList<>();
    StringBuilder value = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '"') {
        if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
          value.append(c);
          i++;
        } else {
          quoted = !quoted;
        }
      } else if (c == ',' && !quoted) {
        values.add(value.toString());
        value.setLength(0);
      } else {
        value.append(c);
      }
    }
    values.add(value.toString());
    return values;
  }

  // ---- binary output, as torsavik.transit.model.FileStream reads it

  private static final class Out extends DataOutputStream {

    Out() {
      super(new ByteArrayOutputStream());
    }

    void number(int n) throws IOException {
      while (n > 0x7F) {
        write(0x80 | (n & 0x7F));
        n >>>= 7;
      }
      write(n);
    }

    void utf(String text) throws IOException {
      byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
      if (bytes.length > 255) {
        throw new IOException("too long: " + text);
      }
      write(bytes.length);
      write(bytes);
    }

    byte[] bytes() {
      return ((ByteArrayOutputStream) out).toByteArray();
    }
  }

  // ---- projections and days, as torsavik.transit.util.Locate and model.Calendars count them

  static float toX(double lon) {
    return (float) ((lon + 180) / 360);
  }

  static float toY(double lat) {
    double r = lat * (Math.PI / 180);
    return (float) ((1.0 - (Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI)) / 2.0);
  }

  /** Days since 2000-01-01, from a GTFS date (yyyyMMdd). */
  static int day(String date) {
    LocalDate d = LocalDate.of(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)),
        Integer.parseInt(date.substring(6, 8)));
    return (int) (d.toEpochDay() - LocalDate.of(2000, 1, 1).toEpochDay());
  }

  /** Minutes after midnight of the service day, from HH:MM:SS (hours may pass 24). */
  private static int minute(String time) {
    String[] parts = time.split(":");
    return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
  }

  // ---- the city list

  static byte[] index() throws IOException {
    List<Map<String, String>> cities = table(new File(root, "cities.txt"));
    Out out = new Out();
    out.write(2);
    out.number(cities.size());
    for (Map<String, String> city : cities) {
      String id = city.get("id");
      double minLon = 180, maxLon = -180, minLat = 90, maxLat = -90;
      for (Map<String, String> stop : table(new File(root, "gtfs/" + id + "/stops.txt"))) {
        double lat = Double.parseDouble(stop.get("stop_lat")), lon = Double.parseDouble(stop.get("stop_lon"));
        minLon = Math.min(minLon, lon);
        maxLon = Math.max(maxLon, lon);
        minLat = Math.min(minLat, lat);
        maxLat = Math.max(maxLat, lat);
      }
      // The box around the stops, widened by about 5 km, in Mercator units (north is the lower y).
      double pad = 0.05;
      out.utf(id);
      out.utf(city.get("name"));
      out.writeFloat(toX(minLon - pad));
      out.writeFloat(toY(maxLat + pad));
      out.writeFloat(toX(maxLon + pad));
      out.writeFloat(toY(minLat - pad));
      out.writeInt((int) (new File(root, "gtfs/" + id).lastModified() / 1000));
      out.writeInt(gzip(city(id)).length);
    }
    return out.bytes();
  }

  // ---- one city's timetable, as torsavik.transit.model.Database reads it

  private static final class Stop {
    String id;
    String group;
    String name;
    double lat;
    double lon;
    TreeSet<Integer> routes = new TreeSet<>();
  }

  private static final class Pattern {
    final int[] deltas;
    final boolean separate;
    final Map<Integer, List<Integer>> starts = new TreeMap<>();

    Pattern(int[] deltas, boolean separate) {
      this.deltas = deltas;
      this.separate = separate;
    }
  }

  static byte[] city(String id) throws IOException {
    File folder = new File(root, "gtfs/" + id);
    String name = id;
    for (Map<String, String> city : table(new File(root, "cities.txt"))) {
      if (id.equals(city.get("id"))) {
        name = city.get("name");
      }
    }

    // Agencies: "Name (url)"; routes refer to them 1-based.
    List<String> agencyIds = new ArrayList<>();
    List<String> agencies = new ArrayList<>();
    for (Map<String, String> agency : table(new File(folder, "agency.txt"))) {
      agencyIds.add(agency.getOrDefault("agency_id", ""));
      String url = agency.getOrDefault("agency_url", "");
      agencies.add(agency.get("agency_name") + (url.isEmpty() ? "" : " (" + url + ")"));
    }

    // Calendars: one per service, with weekday bits (bit 0 Sunday .. bit 6 Saturday), a date range
    // and the exception days, which invert the bits' answer. GTFS's calendar_dates add (type 1) or
    // remove (type 2) a day; only added days widen the range. Each int[] holds the bits, the
    // written range and calendar.txt's own range.
    Map<String, Integer> services = new LinkedHashMap<>();
    List<int[]> calendars = new ArrayList<>();
    List<TreeSet<Integer>> added = new ArrayList<>();
    List<TreeSet<Integer>> removed = new ArrayList<>();
    String[] weekdays = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
    for (Map<String, String> row : table(new File(folder, "calendar.txt"))) {
      int days = 0;
      for (int i = 0; i < 7; i++) {
        days |= "1".equals(row.get(weekdays[i])) ? 1 << i : 0;
      }
      int start = day(row.get("start_date")), end = day(row.get("end_date"));
      services.put(row.get("service_id"), calendars.size());
      calendars.add(new int[] {days, start, end, start, end});
      added.add(new TreeSet<>());
      removed.add(new TreeSet<>());
    }
    for (Map<String, String> row : table(new File(folder, "calendar_dates.txt"))) {
      Integer index = services.get(row.get("service_id"));
      if (index == null) {
        services.put(row.get("service_id"), index = calendars.size());
        calendars.add(new int[] {0, Integer.MAX_VALUE, Integer.MIN_VALUE, 0, -1});
        added.add(new TreeSet<>());
        removed.add(new TreeSet<>());
      }
      ("1".equals(row.get("exception_type")) ? added : removed).get(index).add(day(row.get("date")));
    }
    List<TreeSet<Integer>> exceptions = new ArrayList<>();
    for (int i = 0; i < calendars.size(); i++) {
      int[] calendar = calendars.get(i);
      for (int date : added.get(i)) {
        calendar[1] = Math.min(calendar[1], date);
        calendar[2] = Math.max(calendar[2], date);
      }
      if (calendar[1] == Integer.MAX_VALUE) { // removed days alone: it never runs
        calendar[1] = calendar[2] = 0;
      }
      TreeSet<Integer> inverted = new TreeSet<>();
      for (int date = calendar[1]; date <= calendar[2]; date++) {
        boolean bits = (calendar[0] & 1 << (date + 6) % 7) != 0;
        boolean runs = (added.get(i).contains(date) || bits && date >= calendar[3] && date <= calendar[4])
            && !removed.get(i).contains(date);
        if (bits != runs) {
          inverted.add(date);
        }
      }
      exceptions.add(inverted);
    }

    // Stops: stations are not stops, their platforms form one group; groups sorted by name.
    Map<String, String> stationNames = new HashMap<>();
    List<Map<String, String>> stopRows = table(new File(folder, "stops.txt"));
    for (Map<String, String> row : stopRows) {
      if ("1".equals(row.get("location_type"))) {
        stationNames.put(row.get("stop_id"), row.get("stop_name"));
      }
    }
    List<Stop> stops = new ArrayList<>();
    for (Map<String, String> row : stopRows) {
      if ("1".equals(row.get("location_type"))) {
        continue;
      }
      Stop stop = new Stop();
      stop.id = row.get("stop_id");
      String code = row.getOrDefault("stop_code", "");
      stop.name = row.get("stop_name") + (code.isEmpty() ? "" : "\u00b7" + code);
      String parent = row.getOrDefault("parent_station", "");
      stop.group = stationNames.containsKey(parent) ? stationNames.get(parent) + "\u0000" + parent : row.get("stop_name") + "\u0000" + stop.id;
      stop.lat = Double.parseDouble(row.get("stop_lat"));
      stop.lon = Double.parseDouble(row.get("stop_lon"));
      stops.add(stop);
    }
    stops.sort((a, b) -> a.group.equals(b.group) ? a.name.compareTo(b.name) : a.group.compareTo(b.group));
    Map<String, Integer> stopIndex = new HashMap<>();
    for (int i = 0; i < stops.size(); i++) {
      stopIndex.put(stops.get(i).id, i);
    }

    // Routes in file order.
    List<Map<String, String>> routeRows = table(new File(folder, "routes.txt"));
    Map<String, Integer> routeIndex = new HashMap<>();
    for (int i = 0; i < routeRows.size(); i++) {
      routeIndex.put(routeRows.get(i).get("route_id"), i);
    }

    // Trips: their stop sequences form a route's stop groups; within a group, trips with the same
    // time deltas share a pattern, and a pattern's starts are kept per calendar.
    Map<String, List<String[]>> times = new HashMap<>();
    for (Map<String, String> row : table(new File(folder, "stop_times.txt"))) {
      times.computeIfAbsent(row.get("trip_id"), k -> new ArrayList<>()).add(new String[] {
          row.get("stop_sequence"), row.get("stop_id"), row.get("arrival_time"), row.get("departure_time")});
    }
    List<Map<List<Integer>, Map<String, Pattern>>> groups = new ArrayList<>();
    for (int i = 0; i < routeRows.size(); i++) {
      groups.add(new LinkedHashMap<>());
    }
    for (Map<String, String> trip : table(new File(folder, "trips.txt"))) {
      List<String[]> list = times.get(trip.get("trip_id"));
      int route = routeIndex.get(trip.get("route_id"));
      list.sort((a, b) -> Integer.parseInt(a[0]) - Integer.parseInt(b[0]));
      List<Integer> sequence = new ArrayList<>();
      int[] arrivals = new int[list.size()], departures = new int[list.size()];
      boolean separate = false;
      for (int i = 0; i < list.size(); i++) {
        sequence.add(stopIndex.get(list.get(i)[1]));
        stops.get(stopIndex.get(list.get(i)[1])).routes.add(route);
        arrivals[i] = minute(list.get(i)[2]);
        departures[i] = minute(list.get(i)[3]);
        separate |= i > 0 && i < list.size() - 1 && arrivals[i] != departures[i];
      }
      int s = list.size();
      int[] deltas = new int[separate ? 2 * s - 3 : s - 1];
      for (int i = 1, k = 0; i < s; i++) {
        if (separate) {
          deltas[k++] = arrivals[i] - departures[i - 1];
          if (i < s - 1) {
            deltas[k++] = departures[i] - arrivals[i];
          }
        } else {
          deltas[k++] = arrivals[i] - departures[i - 1];
        }
      }
      Map<String, Pattern> patterns = groups.get(route).computeIfAbsent(sequence, k -> new LinkedHashMap<>());
      String key = Arrays.toString(deltas) + separate;
      if (!patterns.containsKey(key)) {
        patterns.put(key, new Pattern(deltas, separate));
      }
      Pattern pattern = patterns.get(key);
      pattern.starts.computeIfAbsent(services.get(trip.get("service_id")), k -> new ArrayList<>()).add(departures[0]);
    }

    // Bounds in Mercator units, and the scale onto the 16-bit coordinate table.
    float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    for (Stop stop : stops) {
      minX = Math.min(minX, toX(stop.lon));
      maxX = Math.max(maxX, toX(stop.lon));
      minY = Math.min(minY, toY(stop.lat));
      maxY = Math.max(maxY, toY(stop.lat));
    }
    float scale = 65535.0F / Math.max(maxX - minX, maxY - minY);

    // Records: calendars, routes, stops; then the coordinate table and the near-routes table.
    Out body = new Out();
    List<Integer> offsets = new ArrayList<>();
    for (int i = 0; i < calendars.size(); i++) {
      offsets.add(body.size());
      int[] calendar = calendars.get(i);
      body.write(calendar[0]);
      body.writeShort(calendar[1]);
      body.writeShort(calendar[2]);
      body.number(exceptions.get(i).size());
      for (int date : exceptions.get(i)) {
        body.writeShort(date);
      }
    }
    for (int r = 0; r < routeRows.size(); r++) {
      offsets.add(body.size());
      Map<String, String> route = routeRows.get(r);
      body.write(type(Integer.parseInt(route.get("route_type"))));
      body.write(hue(route.getOrDefault("route_color", "")));
      body.number(agencyIds.indexOf(route.getOrDefault("agency_id", "")) + 1);
      String shortName = route.getOrDefault("route_short_name", "");
      body.utf(shortName.isEmpty() ? route.get("route_id") : shortName);
      body.utf(route.getOrDefault("route_long_name", ""));
      Map<List<Integer>, Map<String, Pattern>> routeGroups = groups.get(r);
      body.number(routeGroups.size());
      for (List<Integer> sequence : routeGroups.keySet()) {
        body.number(sequence.size());
        for (int stop : sequence) {
          body.writeShort(stop);
        }
      }
      for (Map<String, Pattern> patterns : routeGroups.values()) {
        body.number(patterns.size());
        for (Pattern pattern : patterns.values()) {
          body.number(pattern.starts.size() << 1 | (pattern.separate ? 1 : 0));
          for (int delta : pattern.deltas) {
            body.write(Math.min(delta, 127));
            if (delta >= 127) {
              body.number(delta - 127);
            }
          }
          for (Map.Entry<Integer, List<Integer>> entry : pattern.starts.entrySet()) {
            body.write(1);
            body.number(entry.getKey());
            List<Integer> starts = entry.getValue();
            starts.sort(null);
            body.number(starts.size());
            for (int i = 0, last = 0; i < starts.size(); last = starts.get(i++)) {
              body.number(starts.get(i) - last);
            }
          }
        }
      }
    }
    String previous = null;
    for (int i = 0; i < stops.size(); i++) {
      offsets.add(body.size());
      Stop stop = stops.get(i);
      body.utf(compress(previous, stop.name));
      previous = stop.name;
      boolean start = i == 0 || !stops.get(i - 1).group.equals(stop.group);
      body.number(stop.routes.size() << 1 | (start ? 1 : 0));
      int last = 0;
      for (int route : stop.routes) {
        body.number(route - last);
        last = route;
      }
    }
    int lonLats = body.size();
    for (Stop stop : stops) {
      body.writeShort(Math.round((toX(stop.lon) - minX) * scale - 32768.0F));
      body.writeShort(Math.round((toY(stop.lat) - minY) * scale - 32768.0F));
    }
    int nears = body.size();
    for (int r = 0; r < routeRows.size(); r++) {
      TreeSet<Integer> near = new TreeSet<>();
      for (Stop a : stops) {
        if (a.routes.contains(r)) {
          for (Stop b : stops) {
            if (a.group.equals(b.group) || distance(a, b) < 300) {
              near.addAll(b.routes);
            }
          }
        }
      }
      near.remove(r);
      body.number(near.size());
      int last = 0;
      for (int route : near) {
        body.number(route - last);
        last = route;
      }
    }

    // Header; the record offsets follow it as deltas from the base (the header's own length).
    Out head = new Out();
    head.write(2);
    head.writeInt((int) (folder.lastModified() / 1000));
    head.utf(name);
    head.writeFloat(minX);
    head.writeFloat(maxX);
    head.writeFloat(minY);
    head.writeFloat(maxY);
    head.number(agencies.size());
    for (String agency : agencies) {
      head.utf(agency);
    }
    head.writeShort(calendars.size());
    head.writeShort(routeRows.size());
    head.writeShort(stops.size());
    int fixed = head.size();
    Out deltas = new Out();
    for (int i = 0, last = 0; i < offsets.size(); last = offsets.get(i++)) {
      deltas.number(offsets.get(i) - last);
    }
    int base = fixed + 20 + deltas.size();
    head.writeInt(base + offsets.get(0));
    head.writeInt(base + lonLats);
    head.writeInt(base + nears);
    head.writeInt(0);
    head.writeInt(0);
    head.write(deltas.bytes());
    head.write(body.bytes());
    return head.bytes();
  }

  /** A name that shares 3 to 31 leading characters with the one before keeps only the rest. */
  private static String compress(String previous, String name) {
    int same = 0;
    while (previous != null && same < Math.min(31, Math.min(previous.length(), name.length()))
        && previous.charAt(same) == name.charAt(same)) {
      same++;
    }
    return same >= 3 ? (char) same + name.substring(same) : name;
  }

  private static double distance(Stop a, Stop b) {
    double dy = (a.lat - b.lat) * 111320, dx = (a.lon - b.lon) * 111320 * Math.cos(Math.toRadians(a.lat));
    return Math.sqrt(dx * dx + dy * dy);
  }

  /** GTFS route types onto the app's type codes (see Route.getTypeIcon). */
  private static int type(int gtfs) {
    switch (gtfs) {
      case 1: case 12: return 0;
      case 0: case 5: return 2;
      case 2: return 10;
      case 4: return 40;
      case 6: case 7: return 90;
      case 1500: return 100;
      case 1100: return 120;
      default: return gtfs >= 100 && gtfs < 200 ? 10 : 60;
    }
  }

  /** The colour's hue scaled onto a byte. */
  private static int hue(String color) {
    if (color.length() != 6) {
      return 0;
    }
    int rgb = Integer.parseInt(color, 16);
    int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
    double max = Math.max(r, Math.max(g, b)), range = max - Math.min(r, Math.min(g, b));
    if (range == 0) {
      return 0;
    }
    double h = max == r ? (g - b) / range : max == g ? 2 + (b - r) / range : 4 + (r - g) / range;
    return (int) Math.round((h * 60 + 360) % 360 * 255 / 360);
  }
}
