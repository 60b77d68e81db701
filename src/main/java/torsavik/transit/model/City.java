/*
 * Reads the downloadable city databases from the "index" file, each with a bounding box, timestamp
 * and size, and keeps them sorted for display. setLocation marks the cities whose box contains a
 * position and re-sorts. getNearby depends on that sorted order. delete removes the downloaded
 * database file and clears the downloaded flag, which the constructor set from whether the file
 * exists.
 */
package torsavik.transit.model;

import android.content.Context;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import torsavik.transit.util.RemoteFile;

public class City implements Comparable<City> {
	private String id;
	private String name;
	private float x1;
	private float y1;
	private float x2;
	private float y2;
	private int time;
	private int size;
	/**
	 * Both flags are computed at runtime rather than read from the index, and they drive the sort
	 * order.
	 */
	private transient boolean nearby;
	private transient boolean downloaded;

	private City(Context context, FileStream db) {
		this.id = db.readUTF();
		this.name = db.readUTF();
		this.downloaded = FileStream.exists(context, this.id);
		this.x1 = db.readFloat();
		this.y1 = db.readFloat();
		this.x2 = db.readFloat();
		this.y2 = db.readFloat();
		this.time = db.readInt();
		this.size = db.readInt();
	}

	/**
	 * Nearby cities come first, then downloaded ones. Among nearby cities the smaller box wins;
	 * otherwise names sort alphabetically.
	 */
	public int compareTo(City city) {
		return this.nearby != city.nearby
				? (!this.nearby ? 1 : -1)
				: (this.downloaded != city.downloaded
				? (!this.downloaded ? 1 : -1)
				: (this.nearby ? Float.compare(this.getArea(), city.getArea())
					: this.name.compareTo(city.name)));
	}

	private float getArea() {
		return (this.x2 - this.x1) * (this.y2 - this.y1);
	}

	private void setNearby(float lon, float lat) {
		this.nearby = lon >= this.x1 && lon <= this.x2 && lat >= this.y1 && lat <= this.y2;
	}

	public void delete(Context context) {
		RemoteFile.getFile(context, this.id + ".db").delete();
		this.downloaded = false;
	}

	public String getAgencies() {
		int i = this.name.indexOf(" (");
		// Keeps the opening parenthesis: "A, B (C)" gives "(C)".
		return i == -1 ? null : this.name.substring(i + 1);
	}

	public String getCity() {
		// Requires ", " in the name; otherwise indexOf returns -1 and substring throws.
		return this.name.substring(0, this.name.indexOf(", "));
	}

	public String getCountry() {
		int i = this.name.indexOf(", ") + 2;
		int j = this.name.indexOf(" (", i + 2);
		return this.name.substring(i, j == -1 ? this.name.length() : j);
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getSize() {
		// For example, 2048 bytes gives (2048+512)/1024 = "2 KB", 3,000,000 gives "2.9 MB" with
		// one decimal, and 10,000,000 rounds to "10 MB".
		return this.size >= 5242880
				? ((this.size + 524288) / 1048576) + " MB"
				: (this.size < 1048576
						? (this.size >= 1024
								? ((this.size + 512) / 1024) + " KB"
								: this.size + " byte") :
								(new DecimalFormat("#,##0.#").format(this.size / 1048576.0F) + " MB"));
	}

	public String getTime() {
		// time holds seconds, so it is scaled to milliseconds for Date.
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date((long)this.time * 1000L));
	}

	public boolean isCountry() {
		return this.getCity().equals(this.getCountry());
	}

	public boolean isDownloaded() {
		return this.downloaded;
	}

	public boolean isNearby() {
		return this.nearby;
	}

	public static class List extends ArrayList<City> {

		public List(Context context) {
			FileStream db = new FileStream(context, "index");
			// Rejects any index whose format byte is not 2, closing the stream before throwing.
			if(2 != db.readUnsignedByte()) {
				db.close();
				throw new RuntimeException();
			}
			int count = db.readNumber();
			for(int i = 0;i < count;i++) {
				this.add(new City(context, db));
			}
			db.close();
			Collections.sort(this);
		}

		public City getCity(String id) {
			Iterator<City> list = this.iterator();

			City city;
			do {
				if(!list.hasNext()) {
					return null;
				}

				city = list.next();
			} while(!city.id.equals(id));

			return city;
		}

		public City getNearby() {
			Iterator<City> cities = this.iterator();

			int nearby = 0;

			while(cities.hasNext()) {
				City city = cities.next();
				// Relies on the sorted order: nearby cities form a prefix, so counting stops at
				// the first city that is not nearby.
				if(city.nearby) {
					++nearby;
					continue;
				}
				break;
			}

			// Returns the first city only when exactly one city contains the location; zero or
			// several give null.
			return nearby == 1 ? this.get(0) : null;
		}

		public void setLocation(float lon, float lat) {
			Iterator<City> cities = this.iterator();

			while(cities.hasNext()) {
				cities.next().setNearby(lon, lat);
			}

			Collections.sort(this);
		}

	}
}
