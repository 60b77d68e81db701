/*
 * Reads a city transit database from a FileStream and loads calendars, routes, stops and stop
 * coordinates lazily, caching each in an array. The constructor reads the header and an offset
 * table, and each loader seeks the one shared stream to its offset before parsing. Stop positions
 * are pairs of shorts in a scaled space. The nearby-stop searches convert meter distances into
 * that space through metersPerPixel.
 */
package torsavik.transit.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import torsavik.transit.addon.AddOn;
import torsavik.transit.util.Locate;

public class Database {
	private String id;
	private int version;
	private String name;
	private float minX;
	private float minY;
	private float scale;
	private Agency[] agencies;
	private Calendars[] calendars;
	private Route[] routes;
	private Stop[] stops;
	private int lonLatIndex;
	private int nearIndex;
	private short[] lonLats;
	private short[][] nearStops;
	/**
	 * Absolute file offsets. The first calendars.length entries belong to calendars, the next
	 * routes.length to routes, and the rest to stops.
	 */
	private int[] indexes;
	private Favorites favorites;
	/**
	 * One stream is shared by every lazy loader, and each seek moves its position, so one read
	 * must finish before another load starts.
	 */
	private FileStream file;
	private float metersPerPixel;
	private AddOn addon;
	private Context context;

	private float getX(float f) {
		// Maps a Locate-converted coordinate into the short range of lonLats, where minX lands on
		// -32768.
		return (Locate.toX(f) - this.minX) * this.scale - 32768.0F;
	}

	private float getY(float y) {
		return (Locate.toY(y) - this.minY) * this.scale - 32768.0F;
	}

	private static final int index(short x) {
		// Reads the short as unsigned so stop indexes reach 65535: (short)-1 becomes 65535.
		return x < 0 ? x + 65536 : x;
	}

	private float toPixel(float distance) {
		return distance / this.metersPerPixel;
	}

	public void close() {
		this.file.close();
	}

	private float getStopDistance(float x, float y, float maxDistance, int stopIndex) {
		// Returns maxDistance as soon as either axis difference alone reaches it, skipping the
		// square root. Any result below maxDistance is the true Euclidean distance in the scaled
		// space.
		float distanceX = Math.abs(this.lonLats[2 * stopIndex] - x);
		float distanceY = maxDistance;

		if(distanceX < maxDistance) {
			distanceY = Math.abs(this.lonLats[2 * stopIndex + 1] - y);
		}

		return distanceY < maxDistance ? (float)Math.sqrt(distanceX * distanceX + distanceY * distanceY) : maxDistance;
	}

	Stop findNearbyStop(float x, float y, int distance) {
		this.checkLonLats();
		int i = -1;
		float currDistance = this.toPixel(distance);
		float lon = this.getX(x);
		float lat = this.getY(y);
		int j = this.lonLats.length / 2;

		for(int k = 0; k < j; ++k) {
			float distance2 = this.getStopDistance(lon, lat, currDistance, k);
			if(distance2 < currDistance) {
				i = k;
				currDistance = distance2;
			}
		}

		// Null when no stop lies closer than the given distance in meters.
		return i != -1 ? this.getStop((short)i) : null;
	}

	Stop findNearestStop(float lon, float lat, List<Short> stopList) {
		this.checkLonLats();
		float distance = Float.MAX_VALUE;
		float x = this.getX(lon);
		float y = this.getY(lat);

		// With an empty list the loop never runs and stop 0 is returned.
		short stop = 0;
		Iterator<Short> iterator = stopList.iterator();

		while(iterator.hasNext()) {
			short s = iterator.next();
			float distance2 = this.getStopDistance(x, y, distance, index(s));
			if(distance2 < distance) {
				stop = s;
				distance = distance2;
			}
		}

		return this.getStop(stop);
	}

	List<Short> findNearbyStops(short stopIndex, int maxCount) {
		this.checkLonLats();
		float x = this.lonLats[2 * index(stopIndex)];
		float y = this.lonLats[2 * index(stopIndex) + 1];
		// maxCount is used as a distance in meters, not as a count.
		float baseDistance = this.toPixel(maxCount);
		List<Short> stopList = new ArrayList<>();
		List<Float> distanceList = new ArrayList<>();
		int stopCount = this.lonLats.length / 2;

		for(int i = 0; i < stopCount; ++i) {
			float distance = this.getStopDistance(x, y, baseDistance, i);
			// Inserts before the first entry with a larger distance, keeping both lists ascending
			// with ties in index order. The given stop itself appears at distance 0 when the limit
			// is positive.
			if(!(distance >= baseDistance)) {
				int pos = stopList.size();

				for(int j = 0; j < pos; ++j) {
					if(distance < distanceList.get(j)) {
						pos = j;
						break;
					}
				}

				stopList.add(pos, (short)i);
				distanceList.add(pos, distance);
			}
		}

		return stopList;
	}

	public AddOn getAddOn() {
		if(this.addon == null) {
			this.addon = AddOn.get(this.id);
		}

		return this.addon;
	}

	public Agency[] getAgencies() {
		return this.agencies;
	}

	Calendars getCalendar(short calendarIndex) {
		if(this.calendars[calendarIndex] == null) {
			// Parses the calendar on first use and caches it.
			this.file.seek(this.indexes[calendarIndex]);
			this.calendars[calendarIndex] = new Calendars(this.file);
		}

		return this.calendars[calendarIndex];
	}

	public String getCountry() {
		int i = this.name.indexOf(", ") + 2;
		int j = this.name.indexOf(" (");
		return j == -1 ? this.name.substring(i) : this.name.substring(i, j);
	}

	public Favorites getFavorites() {
		if(this.favorites == null) {
			this.favorites = new Favorites(this.context, this.id, this);
		}

		return this.favorites;
	}

	public Stop.Group getGroupOf(Stop stop) {
		int start = index(stop.getIndex());
		int end = start + 1;

		// Walks back to the nearest stop marked as a group start and forward to the next one, so
		// the group spans start inclusive to end exclusive. A start stop must exist at or before
		// the given stop.
		while(!this.getStop((short)start).isStart()) {
			--start;
		}

		while(end < this.stops.length && !this.getStop((short)end).isStart()) {
			++end;
		}

		return new Stop.Group(this.stops, start, end);
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name.substring(0, this.name.indexOf(','));
	}

	short[] getNears(short routeIndex) {
		if(this.nearStops == null) {
			this.file.seek(this.nearIndex);
			int routeCount = this.routes.length;
			this.nearStops = new short[routeCount][];

			for(int i = 0;i < routeCount;i++) {
				int rLen = this.file.readNumber();
				this.nearStops[i] = new short[rLen];
				int k = 0;
				for(int j = 0;j < rLen;j++) {
					// Values are delta-coded per route: reads of 3, 2 and 5 give stop indexes 3, 5
					// and 10. All routes are decoded on the first call.
					this.nearStops[i][j] = (short)(k += this.file.readNumber());
				}
			}
		}
		return this.nearStops[routeIndex];
	}

	public Route getRoute(short routeIndex) {
		Route route = this.routes[routeIndex];
		if(route == null) {
			route = new Route(this, routeIndex, this.agencies);
			this.routes[routeIndex] = route;
		}
		return route;
	}

	public int getRouteCount() {
		return this.routes.length;
	}

	FileStream getRouteStream(short routeIndex) {
		// Returns the shared stream positioned at the route record, which the caller must read
		// before any other lazy load seeks elsewhere.
		this.file.seek(this.indexes[this.calendars.length + routeIndex]);
		return this.file;
	}

	public Route[] getRoutes() {
		for(int i = 0;i < this.routes.length;i++) {
			if(this.routes[i] == null) {
				this.routes[i] = new Route(this, (short)i, this.agencies);
			}
		}
		return this.routes;
	}

	public Stop getStop(short stopIndex) {
		int index = index(stopIndex);
		Stop stop = this.stops[index];
		if(stop != null) {
			return stop;
		}
		this.file.seek(this.indexes[this.calendars.length + this.routes.length + index]);
		this.stops[index] = new Stop(this.file, stopIndex);
		// Names are prefix-compressed. A raw name whose first char is below ' ' is a fragment, and
		// that char gives how many leading chars to keep from the name before it.
		if(this.stops[index].isNameValid()) {
			return this.stops[index];
		}
		else {
			List<String> complexes = null;
			String complex = null;

			// Walks back to the nearest full name, collecting fragments oldest first. Uncached
			// stops are read only for their leading UTF name, which also moves the shared stream.
			for(int i = index - 1;i >= 0;i--) {
				stop = this.stops[i];
				if(stop != null) {
					complex = stop.getRawName();
				}
				else {
					this.file.seek(this.indexes[this.calendars.length + this.routes.length + i]);
					complex = this.file.readUTF();
				}
				if(complex == null) {
					continue;
				}
				if(complex.charAt(0) >= ' ') {
					break;
				}
				if(complexes == null) {
					complexes = new ArrayList<>();
				}
				complexes.add(0, complex);
			}
			if(complexes != null) {
				// Each entry keeps the first charAt(0) chars of the name built so far and appends its own rest
				Iterator<String> iterator = complexes.iterator();
				// For example, a base of "Main St" and a fragment of char 5 followed by "Rd" give
				// "Main Rd".
				while(iterator.hasNext()) {
					String part = iterator.next();
					complex = complex.substring(0, part.charAt(0)) + part.substring(1);
				}
			}
			this.stops[index].updateName(complex);
			return this.stops[index];
		}
	}

	public int getStopCount() {
		return this.stops.length;
	}

	private final void checkLonLats() {
		if(this.lonLats == null) {
			// Two shorts per stop, x then y, are read in one pass on first use.
			this.lonLats = new short[2 * this.stops.length];
			this.file.seek(this.lonLatIndex);

			for(int i = 0; i < this.lonLats.length; ++i) {
				this.lonLats[i] = this.file.readShort();
			}
		}
	}

	public float getStopDistance(short stopIndex, float lon, float lat) {
		this.checkLonLats();
		int i = index(stopIndex);
		float distance = this.getStopDistance(this.getX(lon), this.getY(lat), Float.MAX_VALUE, i);
		return distance * this.metersPerPixel;
	}

	public float getStopX(short x) {
		this.checkLonLats();
		// Inverts the scaling: a stored -32768 gives minX, and 32767 gives minX plus the wider
		// bounding extent.
		return this.minX + (this.lonLats[2 * index(x)] + 32768) / this.scale;
	}

	public float getStopY(short y) {
		this.checkLonLats();
		return this.minY + (this.lonLats[2 * index(y) + 1] + 32768) / this.scale;
	}

	public Stop[] getStops() {
		Stop[] stops = new Stop[this.stops.length];
		String stop = null;
		for(int i = 0;i < stops.length;i++) {
			stops[i] = this.stops[i];
			if(stops[i] == null) {
				this.file.seek(this.indexes[this.calendars.length + this.routes.length + i]);
				stops[i] = new Stop(this.file, (short)i);
			}
			// Stops loaded here are not cached. The value updateName returns is handed to the next
			// stop, so the array is built in index order.
			stop = stops[i].updateName(stop);
		}
		return stops;
	}

	public List<Short> getStops(float lon1, float lat1, float lon2, float lat2) {
		// Unlike getX and getY, these bounds skip Locate and are compared directly in the scaled
		// space of minX and minY.
		float x1 = (lon1 - this.minX) * this.scale - 32768.0F;
		float y1 = (lat1 - this.minY) * this.scale - 32768.0F;
		float x2 = (lon2 - this.minX) * this.scale - 32768.0F;
		float y2 = (lat2 - this.minY) * this.scale - 32768.0F;

		this.checkLonLats();
		List<Short> stopIndexes = new ArrayList<>();
		int count = this.lonLats.length / 2;
		for(int stop = 0;stop < count;stop++) {
			short x = this.lonLats[2 * stop];
			short y = this.lonLats[2 * stop + 1];
			if(x < x1 || x > x2 || y < y1 || y > y2) {
				continue;
			}
			stopIndexes.add((short)stop);
		}
		return stopIndexes;
	}

	public Stop[] findNearbyStops(float lon, float lat, int number, int distance) {
		this.checkLonLats();
		// A distance of 0 means no radius limit, and a number of 0 means no count limit.
		float pixelDistance = distance != 0 ? this.toPixel(distance) : Float.MAX_VALUE;
		float locX = this.getX(lon);
		float locY = this.getY(lat);
		List<Short> stopList = new ArrayList<>();
		List<Float> distanceList = new ArrayList<>();
		int stopCount = this.lonLats.length / 2;

		for(int stopIndex = 0; stopIndex < stopCount; ++stopIndex) {
			float stopDistance = this.getStopDistance(locX, locY, pixelDistance, stopIndex);
			if(!(stopDistance >= pixelDistance)) {
				int stopListSize = stopList.size();
				int i = 0;
				while(true) {
					if(i >= stopListSize) {
						i = stopListSize;
						break;
					}

					if(stopDistance < distanceList.get(i)) {
						break;
					}
					++i;
				}
				stopList.add(i, (short)stopIndex);
				distanceList.add(i, stopDistance);
				// Once the list holds one entry more than number, the last entry is dropped and
				// the radius shrinks to its distance, so later stops must beat it. For example,
				// with number 2 the third accepted stop trims the list back to two.
				if(number != 0 && stopListSize == number) {
					pixelDistance = distanceList.get(stopListSize);
					stopList.remove(stopListSize);
					distanceList.remove(stopListSize);
				}
			}
		}

		int stopListSize = stopList.size();
		Stop[] stops = new Stop[stopListSize];
		for(int i = 0; i < stopListSize; ++i) {
			stops[i] = this.getStop(stopList.get(i));
		}

		return stops;
	}

	public Database(Context context, String id) {
		this.context = context;
		this.id = id;
		this.file = new FileStream(context, id);
		// Only format version 2 is accepted; the stream is closed before throwing.
		if(2 != this.file.readUnsignedByte()) {
			this.file.close();
			throw new RuntimeException();
		}
		this.version = this.file.readInt();
		this.name = this.file.readUTF();
		this.minX = this.file.readFloat();
		float maxX = this.file.readFloat();
		this.minY = this.file.readFloat();
		float maxY = this.file.readFloat();
		// One scale for both axes keeps the proportions, and the wider extent spans 65535 units.
		this.scale = 65535.0F / Math.max(maxX - this.minX, maxY - this.minY);
		// Converts scaled units to meters: toPixel divides by it and the public getStopDistance
		// multiplies by it.
		this.metersPerPixel = (float)(Math.cos(Math.atan(Math.sinh((1.0F - this.minY - maxY) * Math.PI))) * 40075000.0D / this.scale);

		int agencyCount = this.file.readNumber();
		this.agencies = new Agency[agencyCount];

		for(int i = 0; i < agencyCount; ++i) {
			this.agencies[i] = new Agency(this.file.readUTF());
		}

		int calendarCount = this.file.readUnsignedShort();
		int routeCount = this.file.readUnsignedShort();
		int stopCount = this.file.readUnsignedShort();
		this.calendars = new Calendars[calendarCount];
		this.routes = new Route[routeCount];
		this.stops = new Stop[stopCount];
		int index = this.file.readInt();
		this.lonLatIndex = this.file.readInt();
		this.nearIndex = this.file.readInt();
		this.file.readInt();
		this.file.readInt();
		this.indexes = new int[calendarCount + routeCount + stopCount];

		for(int i = 0; i < this.indexes.length; ++i) {
			// Offsets are delta-coded from a base: base 100 with deltas 5 and 7 gives 105 and 112.
			index += this.file.readNumber();
			this.indexes[i] = index;
		}

	}

	public int validTo() {
		int date = Calendars.getDay(null);
		int result = 0;

		for(int i = 0;i < this.calendars.length;i++) {
			// Reads only the calendar header in the Calendars constructor's layout, skipping days
			// and start, to reach the end day.
			this.file.seek(this.indexes[i]);
			this.file.readByte();
			this.file.readShort();
			short calendarValidTo = this.file.readShort();
			// Returns 0 as soon as any calendar still runs today or later. Otherwise it returns
			// the latest end day, which is 0 when there are no calendars.
			if(calendarValidTo >= date) {
				return 0;
			}
			result = Math.max(result, calendarValidTo);
		}
		return result;
	}

	public int getVersion() {
		return this.version;
	}

	public boolean isImperial() {
		String country = this.getCountry();
		return country.endsWith("USA") || country.endsWith("United Kingdom");
	}


}
