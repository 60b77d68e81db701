/*
 * Base for home-screen widget providers that redraw all of their widgets once a minute; subclasses
 * supply update. onEnabled schedules a TICK alarm for the next whole minute. Each TICK refreshes
 * every widget and schedules the next, and onDisabled cancels the alarm. The static
 * update(context, cls) broadcasts UPDATE to the given provider for one refresh without
 * rescheduling. Other broadcasts go to the normal AppWidgetProvider handling.
 */
package torsavik.transit.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class AppWidget extends AppWidgetProvider {

	private static final String TICK = "torsavik.TICK";
	private static final String UPDATE = "torsavik.UPDATE";

	@SuppressLint("NewApi")
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
	                                      int appWidgetId, Bundle newOptions) {
		update(context, appWidgetManager, new int[] { appWidgetId });
	}

	@Override
	public void onDisabled(Context context) {
		// The intent and request code 0 match getTickBroadcast, so this identifies the alarm
		// scheduled there.
		getAlarmManager(context).cancel(PendingIntent.getBroadcast(context, 0, getTickIntent(context),
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}
	@Override
	public void onEnabled(Context context) { setExact(context); }

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TICK.equals(intent.getAction())) {
			refresh(context);
			// Each alarm fires once, so the next one is set after every tick.
			setExact(context);
		} else if (UPDATE.equals(intent.getAction())) {
			refresh(context);
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context,
	                     AppWidgetManager appWidgetManager,
	                     int[] appWidgetIds) {
		update(context, appWidgetManager, appWidgetIds);
	}

	protected static void update(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		intent.setAction(UPDATE);
		context.sendBroadcast(intent);
	}

	protected abstract void update(Context context,
	                               AppWidgetManager appWidgetManager,
	                               int[] appWidgetIds);

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private PendingIntent getTickBroadcast(Context context) {
		return PendingIntent.getBroadcast(context, 0, getTickIntent(context),
										  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private Intent getTickIntent(Context context) {
		// getClass() addresses the tick to the concrete subclass's receiver.
		Intent intent = new Intent(context, getClass());
		intent.setAction(TICK);
		return intent;
	}

	private static long nextMinute() {
		long now = System.currentTimeMillis();
		// Rounds up to the next whole minute: at now = 125,000 ms it returns 180,000. An exact
		// minute boundary also moves a full minute ahead.
		return now + 60000L - (now % 60000L);
	}

	private void refresh(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Covers every widget instance of this provider class.
		update(context, manager,
		       manager.getAppWidgetIds(new ComponentName(context, getClass())));
	}

	@SuppressLint("NewApi")
	private void setExact(Context context) {
		// RTC does not wake the device, and the alarm may fire anywhere in the 10-second window
		// after the minute.
		getAlarmManager(context)
			.setWindow(AlarmManager.RTC, nextMinute(), 10000,
			           getTickBroadcast(context));
	}
}
