/*
 * Models one transit route whose data is read lazily from the database's per-route stream. The
 * constructor reads only the header (type, colour, agency, id). check re-reads the stream and adds
 * the name, the stop lists and the timetables as callers first need them. getTrips expands the
 * timetables into Trip objects for one day, plus neighbouring days near midnight. Section pairs a
 * route with a boarding and an alighting stop, and its setters move those stops until the route
 * serves the pair.
 */
package torsavik.transit.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torsavik.transit.R;
import torsavik.ui.Style;

public class Route implements Comparable<Route> {
	private Database db;
	/**
	 * Identity of the route within the database; equals and compareTo use only this.
	 */
	private short index;
	private byte type;
	private int color;
	private Agency agency;
	private String id;
	private String name;
	/**
	 * Null until check loads the stop lists; each entry is one stop sequence with its timetables.
	 */
	private StopGroup[] groups;

	public static class Section {
		private Route route;
		private Stop from;
		private Stop to;

		/**
		 * Tries four ways in order, and returns at the first that works. First it keeps the pair
		 * if the route serves it. Next it tries any pair from the two stops' groups. Next it keeps
		 * the stop just set and takes the other end of the first list containing it. Last it does
		 * the same for the other members of that stop's group. If all four fail, from and to stay
		 * as they were, even though the route does not serve them.
		 */
		private void check(boolean isFrom) {
			short fi = from.getIndex();
			short ti = to.getIndex();
			if (route.has(fi, ti)) return;

			Database db = route.db;
			Stop.Group fsg = db.getGroupOf(from);
			Stop.Group tsg = db.getGroupOf(to);
			int f, t;
			for (f = 0; f < fsg.getCount(); f++) {
				Stop fs = fsg.getStop(f);
				for (t = 0; t < tsg.getCount(); t++) {
					Stop ts = tsg.getStop(t);
					if (route.has(fs.getIndex(), ts.getIndex())) {
						from = fs;
						to = ts;
						return;
					}
				}
			}

			// Example: with the list [5,8,9], setFrom(8) matches at t=1 and sets to to stop 9;
			// setTo(8) matches t+1=1 and sets from to stop 5.
			short[][] sl = route.getStopLists();

			for (int o = 0; o < sl.length; o++) {
				f = sl[o].length - 1;
				for (t = 0; t < f; t++) {
					if (isFrom ? sl[o][t]==fi : sl[o][t+1]==ti) {
						if (isFrom) to = db.getStop(sl[o][f]);
						else from = db.getStop(sl[o][0]);
						return;
					}
				}
			}

			Stop.Group g = isFrom ? fsg : tsg;
			for (f = 0; f < g.getCount(); f++) {
				Stop x = g.getStop(f);
				if (x == (isFrom ? from : to)) continue;
				for (int o = 0; o < sl.length; o++) {
					t = sl[o].length - 1;
					for (int p = 0; p < t; p++) {
						if ((isFrom ? sl[o][p] : sl[o][p+1]) == x.getIndex()) {
							if (isFrom) {
								from = x;
								to = db.getStop(sl[o][t]);
							}
							else {
								from = db.getStop(sl[o][0]);
								to = x;
							}
							return;
						}
					}
				}
			}
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof Section)) return false;
			Section s = (Section) o;
			return equals(route, s.route) && equals(from, s.from) && equals(to, s.to);
		}

		private static boolean equals(Object a, Object b) {
			return a == b || a != null && b != null && a.equals(b);
		}

		/**
		 * A null from defaults to the first stop of the first list. A null to becomes the last
		 * stop of the first list where from appears before its end; if there is none, both ends
		 * reset to the first list's endpoints.
		 */
		public Section(Context context, Route route, Stop from, Stop to) {
			super();

			if (from==null || to==null) {
				short[][] sl = route.getStopLists();
				Database db = route.db;
				if (from == null) {
					from = db.getStop(sl[0][0]);
				}
				if (to == null) {
					short fi = from.getIndex();
					for (int o = 0; o < sl.length; o++) {
						if (to != null) break;
						int x = sl[o].length - 1;
						for (int t = 0; t < x; t++) if (sl[o][t]==fi) {
							to = db.getStop(sl[o][x]);
							break;
						}
					}
					if (to == null) {
						// Fall back to the whole first stop list.
						from = db.getStop(sl[0][0]);
						to = db.getStop(sl[0][sl[0].length-1]);
					}
				}
			}

			this.route = route;
			this.from = from;
			this.to = to;
		}
		public Section(Route route, Stop from, Stop to) {
			super();
			this.route = route;
			this.from = from;
			this.to = to;
		}
		public Section(Stop from, Stop to) {
			this(null, from, to);
		}

		public Stop getFrom() {
			return from;
		}
		/**
		 * Swaps the ends using stops within 300 of each, as measured by findNearbyStops. Returns
		 * the first pair the route serves in order, or null; it needs a non-null route.
		 */
		public Section getReverse(Database db) {
			List<Short> fs = db.findNearbyStops(to.getIndex(),  300);
			List<Short> ts = db.findNearbyStops(from.getIndex(),  300);
			for (short f : fs) for (short t : ts) {
				if (route.has(f, t)) return new Section(route, db.getStop(f), db.getStop(t));
			}
			return null;
		}
		public Route getRoute() {
			return route;
		}

		/**
		 * Collects every route index listed at both stops that serves from before to; each
		 * returned Section holds the same two stops.
		 */
		public List<Section> getSections(Database db) {
			short[] as = from.getRoutes();
			short[] bs = to.getRoutes();
			short f = from.getIndex();
			short t = to.getIndex();

			List<Section> journeys = new ArrayList<Section>();
			for (short a : as) for (short b : bs) if (a == b) {
				Route r = db.getRoute(a);
				if (r.has(f, t)) {
					journeys.add(new Section(r, from, to));
				}
			}

			return journeys;
		}
		public Trip.Group getTrips(Database db) {
			return getTrips(db, Calendars.getDayTime());
		}
		public Trip.Group getTrips(Database db, int time) {
			// Without a route, trips from each matching section are merged and then re-sorted;
			// with no sections the result is an empty group.
			if (route != null) return route.getTrips(db, from.getIndex(), to.getIndex(), time);
			// Without a route, merge the trips of every route serving both stops.
			Trip.Group trips = null;
			for (Section s : getSections(db)) {
				Trip.Group st = s.getTrips(db, time);
				if (trips == null) trips = st;
				else trips.add(st);
			}
			if (trips == null) trips = new Trip.Group(time);
			Collections.sort(trips);
			return trips;
		}
		public Stop getTo() {
			return to;
		}
		public void setFrom(Stop from) {
			this.from = from;
			check(true);
		}
		public void setTo(Stop to) {
			this.to = to;
			check(false);
		}
	}


	@Override
	public int compareTo(Route rhs) {
		// Indices are shorts, so the subtraction cannot overflow.
		return index - rhs.index;
	}

	/**
	 * One stop-time pattern with the departure sets that share it; in the non-reverse case
	 * arrivals and departures are the same array.
	 */
	private static class TimeGroup {
		private short[] arrivals;
		private short[] departures;
		private short[] calendars;
		private short[] starts;

		private TimeGroup(short[] arrivals, short[] departures, short[] calendars, short[] starts) {
			this.arrivals = arrivals;
			this.departures = departures;
			this.calendars = calendars;
			this.starts = starts;
		}
	}

	private static class StopGroup {
		private short[] stops;
		private TimeGroup[] groups;

		private StopGroup(short[] stops) {
			this.stops = stops;
		}

		/**
		 * Finds the first occurrence of from, then returns true if to appears anywhere after it.
		 */
		private boolean has(short from, short to) {
			int		l = stops.length;
			boolean b = false;
			for (int x = 0; x < l; x++) {
				if (!b) {
					b = stops[x] == from;
				}
				else if (stops[x] == to) return true;
			}
			return false;
		}
	}

	Route(Database db, short index, Agency[] agencies) {
		this.db = db;
		this.index = index;
		FileStream fs = db.getRouteStream(index);
		type = fs.readByte();
		// The hue byte is scaled from 0–255 to degrees, so 128 gives about 180.7.
		color = Style.get().getColor(fs.readUnsignedByte() * 360f / 255f);
		int ai = fs.readNumber();
		// Agency numbers are 1-based; 0 means no agency.
		agency = ai != 0 ? agencies[ai - 1] : null;
		id = fs.readUTF();
	}

	private void check(boolean name, boolean groups, boolean times) {
		// Returns when every requested part is already loaded; otherwise the stream is re-read
		// from the start, so the header fields must be skipped in the order the constructor reads
		// them.
		if ((!name || this.name != null) && (!groups || this.groups != null) && (!times || (this.groups != null && this.groups[0].groups != null))) return;

		FileStream fs = db.getRouteStream(index);
		fs.readByte();
		fs.readUnsignedByte();
		fs.readNumber();
		fs.readUTF();
		this.name = fs.readUTF();

		if (!groups) return;
		int g, s, c, a, d;
		// Go ahead and build the groups.
		this.groups = new StopGroup[fs.readNumber()];
		for (g = 0; g < this.groups.length; g++) {
			int l = fs.readNumber();
			short[] stops = new short[l];
			for (int x = 0; x < l; x++) {
				stops[x] = fs.readShort();
			}
			this.groups[g] = new StopGroup(stops);
		}

		// If we only wanted groups, we can stop.
		if (!times) return;
		for (g = 0; g < this.groups.length; g++) {
			List<TimeGroup> tgs = new ArrayList<TimeGroup>();
			int gc = fs.readNumber();
			short[] stops, last = null;
			s = this.groups[g].stops.length;
			for (c = 0; c < gc; c++) {
				// Number of time groups, with the lowest bit flagging separate departures.
				a = fs.readNumber();
				boolean reverse = (a & 1) != 0;
				d = a >> 1;
				// Stop time deltas.
				short[] n = new short[reverse ? s * 2 - 3 : s - 1];
				// A delta of 127 continues in a following number.
				for (int l = 0; l < n.length; l++) {
					n[l] = fs.readByte();
					if (n[l] == Byte.MAX_VALUE) n[l] += fs.readNumber();
					// Repeat elements relative to the last group.
					if (n[l] < -1) {
						a = -n[l];
						for (int u = 0; u < a; u++) n[l + u] = last[l + u];
						a--;
						l += a;
					}
				}
				stops       = new short[s];
				// Without the reverse flag, departures alias the arrival array.
				short[] dt  = reverse ? new short[s] : stops;
				last        = n;

				// Add stop time deltas.
				short t = 0;
				for (short l = 0; l < n.length; l++) {
					t += n[l];
					if (reverse) {
						if (l % 2 == 0) stops[l / 2 + 1] = t;
						else            dt[  l / 2 + 1] = t;
					}
					else                    stops[l + 1] = t;
				}
				if (reverse) dt[s - 1] = stops[s - 1];

				// Then departures and calendars.
				for (a = 0; a < d; a++) {
					// Calendars.
					n = new short[fs.readUnsignedByte()];
					for (int l = 0; l < n.length; l++) n[l] = (short) fs.readNumber();
					// Times.
					short[] starts = new short[fs.readNumber()];
					// Start times are delta-coded, so reads of 360, 30 and 30 give 360, 390 and
					// 420; t is reset here to act as the accumulator.
					for (short l = t = 0; l < starts.length; l++) starts[l] = t += fs.readNumber();
					tgs.add(new TimeGroup(stops, dt, n, starts));
				}
			}

			this.groups[g].groups = tgs.toArray(new TimeGroup[tgs.size()]);
		}
	}

	public Trip.Group getTrips(Database db, short from, int time) {
		// A to of -1 means the trip runs to the last stop of each list.
		return getTrips(db, from, (short) -1, time);
	}

	private Trip.Group getTrips(Database db, short from, short to, int time) {
		// Time counts minutes from day zero, so 1500 gives d=1 and m=60.
		int d = time / 1440;
		int m = time % 1440;
		Trip.Group trips = getDayTrips(db, from, to, d, time);
		// If there is no trip today and the time is before 06:00, or the first trip starts after
		// the time, the previous day's trips are put in front so that services running past
		// midnight appear.
		if (trips.isEmpty() ? m < 360 : trips.getStartTime() > time) {
			Trip.Group subtrips = getDayTrips(db, from, to, d - 1, 0);
			for (Trip t : trips) subtrips.add(t);
			trips = subtrips;
		}
		trips.tick(time);
		// After 16:00, next-day departures before noon are appended; the break relies on
		// getDayTrips returning trips sorted.
		if (m > 960) {
			int n = (d + 1) * 1440 + 720;
			for (Trip t : getDayTrips(db, from, to, d + 1, 0)) {
				if (t.getDeparture() < n) trips.add(t);
				else break;
			}
		}
		return trips;
	}

	private Trip.Group getDayTrips(Database db, short from, short to, int day, int time) {
		int s, t, u, v;
		check(false, true, true);

		Trip.Group trips = new Trip.Group(time);
		Map<Short, Boolean> calcache = new HashMap<Short, Boolean>();
		// For each list, u is the first position of from other than the last stop, and v is the
		// first later position of to.
		for (StopGroup g : groups) {
			// Calculate the stops for this group.
			s = g.stops.length - 1;
			u = -1;
			for (t = 0; t < s; t++) {
				if (g.stops[t] == from) {
					u = t;
					break;
				}
			}
			// Without a destination, ride to the last stop.
			if (to == -1) v = s;
			else {
				v = -1;
				if (u != -1) for (t = u + 1; t <= s; t++) {
					if (g.stops[t] == to) {
						v = t;
						break;
					}
				}
			}
			// Anything contributing?
			if (u != -1 && v != -1) for (TimeGroup tg : g.groups) {
				for (short c : tg.calendars) {
					Boolean b = calcache.get(c);
					// Validity is cached per calendar for this call only. The break adds a time
					// group once even when several of its calendars are valid.
					if (b == null) calcache.put(c, b = db.getCalendar(c).isValid(day));
					if (b) {
						for (short st : tg.starts) {
							trips.add(new Trip(this, g.stops, u, v, st + day * 1440, tg.arrivals, tg.departures));
						}
						break;
					}
				}
			}
		}
		Collections.sort(trips);
		return trips;
	}

	@Override
	public boolean equals(Object o) {
		return o == this || o instanceof Route && ((Route)o).index == index;
	}

	public Agency getAgency() {
		return agency;
	}

	public List<Calendars> getCalendars(Database db, Stop a, Stop b) {
		check(false, true, true);
		List<Short> calendars = new ArrayList<Short>();
		short fi = a.getIndex();
		short ti = b.getIndex();
		// Distinct calendar ids are kept in first-seen order across lists that serve a before b.
		for (StopGroup g : groups) if (g.has(fi, ti)) for (TimeGroup tg : g.groups) {
			for (short sc : tg.calendars) {
				if (!calendars.contains(sc)) calendars.add(sc);
			}
		}

		List<Calendars> result = new ArrayList<Calendars>();
		for (short s : calendars) {
			result.add(db.getCalendar(s));
		}

		return result;
	}

	public int getColor() {
		return color;
	}
	public Stop getFrom(float lat, float lng) {
		List<Short> around = new ArrayList<Short>();
		short[][] sl = getStopLists();
		// Only stops before the end of a list are candidates, since a trip can be boarded there.
		for (int o = 0; o < sl.length; o++) {
			int x = sl[o].length - 1;
			for (int t = 0; t < x; t++) if (!around.contains(sl[o][t])) {
				around.add(sl[o][t]);
			}
		}

		return db.findNearestStop(lat, lng, around);
	}

	public int getIconIndex() {
		// The thresholds must stay the same as in getTypeIcon.
		if (type < 2)  return 0;  // Subway
		if (type < 9)  return 1;  // Tram
		if (type < 34) return 2;  // Rail
		if (type < 57) return 3;  // Ferry
		if (type < 85) return 4;  // Bus
		if (type < 99) return 5;  // Funicular
		if (type < 112) return 6; // Taxi
		return 7;
	}
	public String getId() {
		return id;
	}
	public short getIndex() {
		return index;
	}

	public String getName() {
		check(true, false, false);
		return name;
	}
	private short[][] getStopLists() {
		check(false, true, false);
		short[][] sl = new short[groups.length][];
		// The stop arrays are returned directly, not copied, so callers must not modify them.
		for (int x = 0; x < sl.length; x++) sl[x] = groups[x].stops;
		return sl;
	}
	public List<short[]> getTripStops() {
		List<short[]> trips = new ArrayList<short[]>();
		// Example: once [1,2,3] is kept, [1,2,3,4] replaces it and a later [2,3] is skipped. A new
		// list replaces only the first kept list it contains.
		for (short[] s : getStopLists()) {
			if (!trips.isEmpty()) {
				boolean remove = false;
				// If it's contained in a larger trip, don't bother.
				for (short[] t : trips) {
					if (subset(t, s)) {
						remove = true;
						break;
					}
				}
				if (remove) continue;
				// Otherwise, replace a smaller sub-trip, if any.
				for (int o = 0; o < trips.size(); o++) {
					if (subset(s, trips.get(o))) {
						trips.remove(o);
						trips.add(o, s);
						remove = true;
						break;
					}
				}
				if (remove) continue;
			}
			trips.add(s);
		}
		return trips;
	}
	public byte getType() {
		return type;
	}
	public int getTypeIcon() {
		if (type < 2)  return R.raw.ic_subway;
		if (type < 9)  return R.raw.ic_tram;
		if (type < 34) return R.raw.ic_rail;
		if (type < 57) return R.raw.ic_ferry;
		if (type < 85) return R.raw.ic_bus;
		if (type < 99) return R.raw.ic_funicular;
		if (type < 112) return R.raw.ic_taxi;
		return R.raw.ic_flight;
	}

	public boolean has(short from, short to) {
		int i, s;
		check(false, true, false);

		for (StopGroup g : groups) {
			s = g.stops.length - 1;
			for (i = 0; i < s; i++) {
				// from may match at any position but the last, and to must appear after that
				// match.
				if (g.stops[i] == from) for (int j = i + 1; j <= s; j++) {
					if (g.stops[j] == to) return true;
				}
			}
		}

		return false;
	}

	// Whether shorter appears in longer in the same order.
	private static final boolean subset(short[] longer, short[] shorter) {
		if (longer.length < shorter.length) return false;
		int idx = 0;
		for (int x = 0; x < shorter.length; x++) {
			while (idx < longer.length && longer[idx] != shorter[x]) idx++;
			if (idx >= longer.length) return false;
			idx++;
		}
		return true;
	}
}
