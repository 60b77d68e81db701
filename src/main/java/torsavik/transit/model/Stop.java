/*
 * Stop holds a stop's index, its raw name, the sorted indices of the routes that serve it, and a
 * flag marking the start of a stop group. A raw name may hold a display name and an id separated
 * by a middle dot. Group is a view over the half-open range [from, to) of a shared Stop array, and
 * Group.get splits an array into groups at each flagged stop.
 */
package torsavik.transit.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Stop implements Comparable<Stop> {
	private short index;
	private String name;
	private short[] routes;
	private boolean start;

	public static class Group implements Comparable<Group> {
		private Stop[] stops;
		/**
		 * Half-open bounds into the shared array; the count is to - from.
		 */
		private int from, to;

		public Group(Stop[] stops) {
			this(stops, 0, stops.length);
		}

		Group(Stop[] stops, int from, int to) {
			super();
			this.stops = stops;
			this.from = from;
			this.to = to;
		}

		@Override
		public int compareTo(Group another) {
			// Groups are ordered by the index of their first stop only.
			return stops[from].index - another.stops[another.from].index;
		}

		public int getCount() {
			return to - from;
		}

		public String[] getIds() {
			List<String> ids = null;
			for (int x = from; x < to; x++) {
				String id = stops[x].getId();
				if (id != null) {
					if (ids == null) ids = new ArrayList<String>();
					if (!ids.contains(id)) ids.add(id);
				}
			}
			// Distinct ids in stop order, or null when no stop has one.
			return ids != null ? ids.toArray(new String[ids.size()]) : null;
		}

		public String getName() {
			return stops[from].getName();
		}

		public Route[] getRoutes(Database db) {
			// A single stop returns its routes in stored order; otherwise the union across stops
			// is sorted by route index.
			if (to - from == 1) {
				short[] ids = stops[from].routes;
				Route[] routes = new Route[ids.length];
				for (int x = 0; x < ids.length; x++) routes[x] = db.getRoute(ids[x]);
				return routes;
			}
			else {
				List<Short> ids = new ArrayList<Short>();
				for (int x = from; x < to; x++) {
					for (short s : stops[x].routes) if (!ids.contains(s)) ids.add(s);
				}
				Collections.sort(ids);
				Route[] routes = new Route[ids.size()];
				for (int x = 0; x < routes.length; x++) routes[x] = db.getRoute(ids.get(x));
				return routes;
			}
		}

		public Stop getStop() {
			return stops[from];
		}

		public Stop getStop(int index) {
			return stops[index + from];
		}

		public Stop[] getStops() {
			// When the group covers the whole array, the shared array itself is returned.
			if (from == 0 && to == stops.length) return stops;
			Stop[] s = new Stop[to - from];
			for (int x = 0; x < s.length; x++) s[x] = stops[x + from];
			return s;
		}

		public boolean hasStop(Stop stop) {
			for (int x = from; x < to; x++) if (stops[x] == stop) return true;
			return false;
		}

		public boolean isEmpty() {
			return to == from;
		}

		public boolean isSingle() {
			return to - from == 1;
		}

		public static List<Group> get(Stop[] stops) {
			List<Group> groups = new ArrayList<Group>();
			int l = stops.length, lst = 0;
			for (int x = 0; x <= l; x++) {
				// Example: with start flags on stops 0 and 3 of five, the groups are [0,3) and
				// [3,5). An empty array yields no groups.
				if (x != 0 && (x == l || stops[x].start)) {
					groups.add(new Group(stops, lst, x));
					lst = x;
				}
			}
			return groups;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof Group)) return false;
			Group g = (Group) o;
			if (to - from != g.to - g.from) return false;
			for (int x = 0; x < to - from; x++) {
				if (!stops[from + x].equals(g.stops[g.from + x])) return false;
			}
			return true;
		}
	}

	@Override
	public int compareTo(Stop another) {
		return index - another.index;
	}

	public Route[] getRoutes(Database db) {
		Route[] list = new Route[routes.length];
		for (int x = 0; x < list.length; x++) list[x] = db.getRoute(routes[x]);
		return list;
	}

	public Route[] getRoutes(Database db, Route route) {
		// The result is sized for every route except the given one, and is null when the stop has
		// at most one route.
		if (routes.length <= 1) return null;
		Route[] list = new Route[routes.length - 1];
		short ri = route.getIndex();
		for (int x = 0, y = 0; x < routes.length; x++) {
			if (ri == routes[x]) continue;
			list[y++] = db.getRoute(routes[x]);
		}
		return list;
	}

	public short[] getRoutes() {
		return routes;
	}

	Stop(FileStream fs, short index) {
		this.index = index;
		name = fs.readUTF();

		int rl = fs.readNumber();
		// The low bit is the start flag and the rest is the count. Route indices are delta-coded,
		// so deltas 3, 2 and 5 give 3, 5 and 10.
		start = (rl & 1) != 0;
		rl >>= 1;
		routes = new short[rl];
		for (int x = 0, lr = 0; x < rl; x++) {
			lr = (routes[x] = (short) (lr + fs.readNumber()));
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Stop)) return false;
		Stop s = (Stop) o;
		return s.index == index;
	}

	@Override
	public int hashCode() {
		return index;
	}

	public String getId() {
		String id = null;
		int i = name.indexOf('\u00b7');
		if (i != -1) id = name.substring(i + 1);
		return id;
	}

	public short getIndex() {
		return index;
	}

	public String getName() {
		String name = this.name;
		int i = name.indexOf('\u00b7');
		if (i != -1) name = name.substring(0, i);
		return name;
	}

	public String getRawName() {
		return name;
	}
	
	boolean isNameValid() {
		// A first character below 32 marks a name still waiting for updateName.
		return name != null && name.charAt(0) >= 32;
	}
	
	public boolean isStart() {
		return start;
	}

	String updateName(String newName) {
		if (name != null) {
			// The first character's code is the number of leading characters taken from newName. A
			// code of 5 followed by "lane" becomes the first five characters of newName followed
			// by "lane".
			if (name.charAt(0) < 32) name = newName.substring(0, name.charAt(0)) + name.substring(1);
		}
		else name = newName;
		return name;
	}
}
