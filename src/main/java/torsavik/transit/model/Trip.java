/*
 * Models one scheduled trip as an array of stop ids with minute offsets added to a start minute,
 * and Group, a list of trips measured against a current minute (daytime). Group formats
 * countdowns, drops departed trips on tick and partitions trips by last stop or by identical stop
 * segment. compareTo, getStartTime and the formatters read trips by index without checking size,
 * so compareTo and getStartTime need a non-empty group.
 */
package torsavik.transit.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Trip implements Comparable<Trip> {
    public static class Group extends ArrayList<Trip> implements Comparable<Group> {
        private int daytime;

        /**
         * Orders by route, then by the last stop of each group's first trip.
         */
        public int compareTo(Group other) {
            Trip first = get(0), oth = other.get(0);
            int diff = first.getRoute().compareTo(oth.getRoute());
            if (diff == 0) {
                diff = first.getLastStop() - oth.getLastStop();
            }
            return diff;
        }

        public Group(int daytime) { this.daytime = daytime; }

        public void add(Group other) {
            for (Trip trip : other) {
                add(trip);
            }
        }

        /**
         * Minutes from daytime to the departure of trip from; under 60 gives a form like 45',
         * otherwise hours and zero-padded minutes, so 125 gives 2:05.
         */
        public String getDiff(int from) {
            int diff = get(from).getDeparture() - daytime;
            if (diff < 60) return diff + "'";

            int min = diff % 60;
            return diff / 60 + (min < 10 ? ":0" : ":") + min;
        }

        public String getDue(int from) {
            // An index past the end counts as 100, so it and any wait of 100 minutes or more give
            // null; a wait of 42 gives 42'.
            int diff = from < size() ? get(from).getDeparture() - daytime : 100;
            return diff < 100 ? diff + "'" : null;
        }

        /**
         * Buckets trips by same() and returns the biggest bucket, the first found on ties, only if
         * it holds at least 60 percent of the trips: 6 of 10 gives 600/10=60 and passes, 5 of 10
         * fails. An empty group returns null before the division is reached.
         */
        public Group getLongest() {
            List<Group> groups = new ArrayList<>();

            for (Trip trip : this) {
                Group found = null;
                for (Group group : groups) {
                    if (trip.same(group.get(0))) {
                        found = group;
                        break;
                    }
                }
                if (found == null) {
                    found = new Group(daytime);
                    groups.add(found);
                }
                found.add(trip);
            }

            Group longest = null;
            for (Group group : groups) {
                if (longest == null || group.size() > longest.size()) {
                    longest = group;
                }
            }
            return longest != null && longest.size() * 100 / size() >= 60 ? longest : null;
        }

        public int getStartTime() { return get(0).getDeparture(); }

        public boolean isRecent() { return !isEmpty() && getStartTime() - daytime < 100; }

        /**
         * Buckets by last stop in order of first appearance, each bucket keeping the group's own
         * order.
         */
        public List<Group> splitByTo() {
            List<Group> list = new ArrayList<>();

            for (Trip trip : this) {
                Group found = null;
                for (Group group : list) {
                    if (trip.getLastStop() == group.get(0).getLastStop()) {
                        found = group;
                        break;
                    }
                }
                if (found == null) {
                    found = new Group(daytime);
                    list.add(found);
                }
                found.add(trip);
            }
            return list;
        }

        /**
         * Only leading trips are checked, so removal stops at the first trip that departs at or
         * after the new minute.
         */
        public boolean tick(int daytime) {
            this.daytime = daytime;
            boolean changed = false;
            while (!isEmpty() && getStartTime() < daytime) {
                remove(0);
                changed = true;
            }
            return changed;
        }
    }

    public int getArrival() { return getArrival(to); }
    public int getDeparture() { return getDeparture(from); }

    @Override
    public int compareTo(Trip other) { return getDeparture() - other.getDeparture(); }

    public int getArrival(int stop) { return start + arrivals[stop]; }
    public int getDeparture(int stop) { return start + departures[stop]; }

    Trip(Route route, short[] stops, int from, int to, int start, short[] arrivals, short[] departures) {
        this.route = route;
        this.stops = stops;
        this.from = from; // index in stops[]
        this.to = to;   // inclusive index in stops[]
        this.start = start; // minute
        this.arrivals = arrivals;   // relative
        this.departures = departures;   // relative
    }

    /**
     * Compares the from..to segments position by position: from=2, to=4 against other.from=0
     * checks stops[2..4] against other.stops[0..2]. Sharing the same array and bounds skips the
     * loop.
     */
    private boolean same(Trip other) {
        if (other.stops == stops && other.from == from && other.to == to) return true;

        int n = other.to - other.from;
        if (n != to - from) return false;

        for (int i = from; i <= to; i++) {
            if (other.stops[other.from + i - from] != stops[i]) return false;
        }
        return true;
    }

    public int getCount() { return stops.length; }

    /**
     * Travel minutes between stop index at and boarding index from, in either direction, formatted
     * like getDiff; null at the boarding stop itself.
     */
    public String getDuration(int at) {
        if (at == from) return null;

        int diff = at < from ? (arrivals[from] - departures[at]) : (arrivals[at] - departures[from]);
        if (diff < 60) return diff + "'";

        int min = diff % 60;
        return diff / 60 + (min < 10 ? ":0" : ":") + min;
    }

    public int getFrom() { return from; }
    public short getLastStop() { return stops[stops.length - 1]; }
    public Route getRoute() { return route; }
    public short getStop(int index) { return stops[index]; }
    public int getTo() { return to; }

    private Route route;
    private short[] stops;
    private int from;   // index in stops[]
    private int to;     // inclusive index in stops[]
    private int start;  // minute
    private short[] arrivals;   // relative, corresponds to stops[]
    private short[] departures; // relative, corresponds to stops[]
}
