/*
 * Refreshes the chosen agency's schedule in the background. start scans the running services and
 * returns if this service is already among them; otherwise it starts it with a time extra.
 * onHandleIntent reads the agency code from the "TransportApp" preferences and asks RemoteFile to
 * check it, with a one-hour maximum age and no listener. ConnectivityReceiver starts the service
 * when a connectivity broadcast reports a network.
 */
package torsavik.transit.util;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.util.List;

/**
 * Downloads the newest schedule from the server.
 */
public class UpdateService extends IntentService {
	public UpdateService() {
		super("TransitUpdate");
	}
	
	/**
	 * Makes sure its not currently running, and then starts it.
	 */
	public static void start(Context context, long time) {
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningServiceInfo> services = ((ActivityManager)context.getSystemService(
			Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
		
		// A service whose class name matches this one means it is already running, so nothing is
		// started.
		for (ActivityManager.RunningServiceInfo service : services) {
			if (service.service.getClassName().equals(UpdateService.class.getName())) {
				return;
			}
		}

		Intent i = new Intent(context, UpdateService.class);
		i.putExtra("time", time);
		context.startService(i);
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = getSharedPreferences("TransportApp", Context.MODE_PRIVATE);
		// Null when no agency has been stored.
		String code = prefs.getString("agency", null);
		// 3600000 ms is one hour, so the server is checked at most once an hour.
		new RemoteFile(this, code).download(3600000, null);
	}
	
	/**
	 * Detects if an internet connection is restored.
	 * If so it launches the update service.
	 */
	public static class ConnectivityReceiver extends BroadcastReceiver {
		/**
		 * EXTRA_NO_CONNECTIVITY is true when the network was lost; its default of false counts as
		 * connected.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
				!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				context.startService(new Intent(context, UpdateService.class));
			}
		}
	}
}
