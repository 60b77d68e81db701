/*
 * Tracks the device location and hands fixes to one listener. Setup reads the newest last-known
 * fix from every platform provider, then asks Google Play services for its last fix if available.
 * add replays the cached fix and, if it is not accurate, requests high-accuracy updates. Every fix
 * goes through onLocationChanged, which stores it, notifies the listener unless it is an
 * inaccurate small move, and removes the listener after the first accurate fix. Setup is delayed
 * until permission is granted through onPermission.
 */
package torsavik.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LocationClient implements OnCompleteListener<Location> {

	private LocationCallback callback;
	private FusedLocationProviderClient client;
	private Listener listener;
	private Location location;

	/**
	 * Needs a current fix, so check hasLocation first; getLatitude and getLongitude dereference
	 * it.
	 */
	public int getDistance(double longitude, double latitude) {
		return getDistance(longitude, latitude, getLongitude(), getLatitude());
	}

	@Override
	public void onComplete(Task<Location> task) {
		// A failed or missing task passes null, which onLocationChanged ignores.
		onLocationChanged(task != null && task.isSuccessful() ? task.getResult() : null);
	}

	/**
	 * Finds the central angle with the spherical law of cosines and scales it by 40075000 over 2π;
	 * a quarter-circle angle of π/2 gives 10018750.
	 */
	private static int getDistance(double lon1, double lat1, double lon2, double lat2) {
		// Identical points return exactly 0 instead of depending on rounding inside acos.
		if (lon1 == lon2 && lat1 == lat2) {
			return 0;
		}
		double rlon1 = lon1 * (Math.PI / 180);
		double rlat1 = lat1 * (Math.PI / 180);
		double rlon2 = lon2 * (Math.PI / 180);
		double rlat2 = lat2 * (Math.PI / 180);

		double angle = Math.acos(Math.sin(rlat1) * Math.sin(rlat2) + Math.cos(rlat1) * Math.cos(rlat2) * Math.cos(rlon2 - rlon1));
		return (int) ((angle * 40075000D) / Math.PI / 2);
	}

	@SuppressLint("NewApi")
	public LocationClient(Activity context) {
		// From API 23 without the permission, a request is made and setup waits for onPermission
		// with code 777; client stays null until then.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			context.requestPermissions(
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				777);
		}
		else {
			init(context);
		}
	}

	@SuppressLint("MissingPermission")
	private void init(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		long time = 0;
		Location pos = null;
		// Keeps the fix with the latest timestamp across all providers; providers without a fix
		// are skipped.
		for (String provider : manager.getAllProviders()) {
			Location next = manager.getLastKnownLocation(provider);
			if (next == null) {
				continue;
			}
			if (next.getTime() > time) {
				pos = next;
				time = next.getTime();
			}
		}
		onLocationChanged(pos);

		try {
			int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
			// A non-zero code means Play services is unusable; the throw goes to the catch, so
			// client stays null and only platform fixes are used.
			if (code != 0) {
				throw new IllegalArgumentException();
			}
			client = LocationServices.getFusedLocationProviderClient(context);
			client.getLastLocation().addOnCompleteListener(this);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@SuppressLint("MissingPermission")
	public void add(Listener listener) {
		this.listener = listener;
		Location old = location;
		// Clearing the cache before replaying it means move is false, so the new listener is
		// always told about a cached fix.
		location = null;
		// An accurate cached fix has already notified and removed the listener, so no updates are
		// requested.
		if (onLocationChanged(old)) {
			return;
		}
		// Updates are requested only once; an existing callback is reused for a new listener.
		if (client != null && this.listener != null && callback == null) {
			LocationRequest request = LocationRequest.create().setInterval(1000L).setFastestInterval(1000L).setSmallestDisplacement(20.0f)
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			callback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult result) {
					onLocationChanged(result != null ? result.getLastLocation() : null);
				}
			};
			client.requestLocationUpdates(request, callback, null);
		}
	}

	public float getLatitude() {
		return (float) location.getLatitude();
	}

	public float getLongitude() {
		return (float) location.getLongitude();
	}

	public boolean hasLocation() {
		return location != null;
	}

	/**
	 * Returns true only for an accurate fix, which also ends the listener's session.
	 */
	boolean onLocationChanged(Location value) {
		if (value == null) {
			return false;
		}
		// Accurate means better than 100 accuracy and less than 5000 ms old by the device clock.
		boolean ok =
			value.getAccuracy() < 100 &&
				System.currentTimeMillis() - value.getTime() < 5000;

		// An inaccurate fix closer than 20 by getDistance to the stored one counts as a small move
		// and is not reported.
		boolean move =
			!ok &&
				location != null &&
				getDistance(location.getLongitude(), location.getLatitude(), value.getLongitude(), value.getLatitude()) < 20;

		// Stored even when not reported, so the next small-move check compares against this fix.
		location = value;

		// For example, with a stored fix, a new fix of accuracy 150 that is 10 away is kept but
		// not reported, while one 30 away is reported as not accurate.
		if (listener != null && (ok || !move)) {
			listener.onLocationChanged(this, ok);
		}
		if (ok && listener != null) {
			remove(listener);
		}
		return ok;
	}

	public void onPermission(Context context, int requestCode, int[] results) {
		// Setup runs only if the single requested permission was granted; a denial leaves the
		// client without fixes.
		if (requestCode == 777 && results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED) {
			init(context);
		}
	}

	public void remove(Listener listener) {
		// A listener that is no longer current is ignored, so a late remove cannot detach a newer
		// listener.
		if (this.listener != listener) {
			return;
		}
		if (client != null && callback != null) {
			client.removeLocationUpdates(callback);

			callback = null;
		}
		this.listener = null;
	}

	public interface Listener {

		void onLocationChanged(LocationClient client, boolean accurate);
	}
}
