/*
 * Formats distances for display in metric or imperial units, and converts between
 * longitude/latitude and Web Mercator map coordinates scaled to 0..1, where y grows southward.
 */
package torsavik.transit.util;

import static java.lang.Math.PI;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.log;
import static java.lang.Math.sinh;
import static java.lang.Math.tan;
import static java.lang.Math.toDegrees;

import java.text.DecimalFormat;

public class Locate {

	public static boolean metric;

	public static String format(float distance) {
		// Distances under 10 or from 100,000 up yield null, meaning no text.
		if ((distance < 10) || (distance >= 100000)) return null;
		if (metric) {
			// 137 rounds to the nearest 10 as "140 m", 730 to the nearest 50 as "750 m", and 2345
			// shows as "2.3 km".
			if (distance < 200) {
				return format(distance, 10, "m");
			} else if (distance < 1000) {
				return format(distance, 50, "m");
			} else {
				return format(distance / 1000, "km");
			}
		} else {
			// Converts metres to yards at 0.9144 m each; 1760 yards make a mile.
			distance /= 0.9144f;
			if (distance < 200) {
				return format(distance, 10, "yd");
			} else if (distance < 1000) {
				return format(distance, 50, "yd");
			} else {
				return format(distance / 1760, "mi");
			}
		}
	}

	private static String format(float distance, int tick, String label) {
		return ((int)((distance / tick) + 0.5f) * tick) + " " + label;
	}

	private static String format(float distance, String label) {
		return format.format(distance) + " " + label;
	}

	public static float toLat(float y) {
		return (float)toDegrees(atan(sinh(PI - (2.0 * PI * y))));
	}

	public static float toLon(float x) {
		return x * 360.0f - 180.0f;
	}

	public static float toX(float lon) {
		return (lon + 180) / 360;
	}

	public static float toY(float lat) {
		lat = (float)(lat * (PI / 180));
		// Latitude 0 gives y 0.5, and toLat inverts this.
		return (float)((1.0 - (log(tan(lat) + 1.0 / cos(lat)) / PI)) / 2.0);
	}

	private static final DecimalFormat format = new DecimalFormat("##0.#");
}
