/*
 * Schedules a departure notification and shows it when its time comes. add packs the icon, color
 * and three text fields into broadcast extras and sets an exact wake-up alarm that delivers the
 * intent back to onReceive of this same receiver. onReceive reads the extras by the same keys and
 * builds a notification that opens TransportApp when tapped. On newer platforms it also swaps in a
 * bitmap icon drawn by getBitmap and makes sure the notification channel exists. Every
 * notification is posted with id 1, so a new one replaces any still shown.
 */
package torsavik.transit.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.DisplayMetrics;

import torsavik.transit.R;
import torsavik.transit.TransportApp;
import torsavik.ui.Icon;

public class Notify extends BroadcastReceiver {
	
	/**
	 * Schedules a notification.
	 * @param context Android Context
	 * @param icon An icon describing the type of transportation (bus, train, ferry, etc)
	 * @param title Notification title
	 * @param text Notification text
	 * @param subtext Second line of notification text
	 * @param color Color used for notification
	 * @param time Schedule notification for this time (UTC in milliseconds)
	 */
	@SuppressLint("NewApi") public static void add(Context context, int icon,
		CharSequence title, CharSequence text, CharSequence subtext, int color,
		long time
	) {
		// The extra keys set here must match the ones read in onReceive.
		Intent intent = new Intent(context, Notify.class);
		intent.putExtra("icon", icon);
		intent.putExtra("color", color);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("subtext", subtext);

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Using the current time in milliseconds, cast to int, as the request code gives alarms
		// added at different moments separate PendingIntents, so a later call does not replace an
		// earlier alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(),
			intent, PendingIntent.FLAG_IMMUTABLE);

		// From API 23 setExactAndAllowWhileIdle lets the alarm fire even while the device idles;
		// RTC_WAKEUP treats time as wall-clock milliseconds and wakes the device.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
		} else {
			am.setExact(AlarmManager.RTC_WAKEUP, time, pi);
		}
	}
	
	private static Bitmap getBitmap(Context context, int icon, int dp, int color) {
		// Converts dp to pixels by screen density; for example, 24 dp at 480 dpi gives 24 * 480 /
		// 160 = 72 px, with the multiplication done first to keep integer precision.
		int px = dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		float fpx = px;
		float off = fpx / 2;

		Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		// Moves the origin to the bitmap's centre, half of px each way, before drawing the icon
		// path at size fpx.
		canvas.translate(off, off);
		canvas.drawPath(Icon.get(context, icon, fpx), p);
		
		return bitmap;
	}
	
	@Override @SuppressLint("NewApi") public void onReceive(Context context, Intent intent) {
		// Missing extras read back as 0 or null.
		int icon = intent.getIntExtra("icon", 0);
		int color = intent.getIntExtra("color", 0);
		CharSequence title = intent.getCharSequenceExtra("title");
		CharSequence text = intent.getCharSequenceExtra("text");
		CharSequence subText = intent.getCharSequenceExtra("subtext");

		Intent i = new Intent(context, TransportApp.class);
		// Request code 0 and the same target mean all notifications share this tap action.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context)
			.setSmallIcon(R.drawable.ic_notify)
			.setContentTitle(title)
			.setContentText(text)
			.setAutoCancel(true)
			.setDefaults(Notification.DEFAULT_SOUND)
			.setTicker(title + " " + text + " " + subText)
			.setContentIntent(pi);
		
		builder.setSubText(subText);

		// Visibility and color need API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			builder.setColor(color);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				try {
					// Replaces the resource small icon with a white 24 dp bitmap of the transport
					// icon; if drawing fails, the resource icon set above stays.
					builder.setSmallIcon(android.graphics.drawable.Icon.createWithBitmap(
						getBitmap(context, icon, 24, 0xffffffff)
					));
				} catch (Throwable ex) {
					// Make sure exceptions from drawing the icon don't crash the app
				}
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// From API 26 a channel is required; it is created once with high importance
					// and its name from R.string.departure, and later calls reuse it.
					NotificationChannel existing = nm.getNotificationChannel("my_channel");
					
					if (existing == null) {
						CharSequence cname = context.getResources().getString(R.string.departure);
						NotificationChannel channel = new NotificationChannel(
							"my_channel", cname, NotificationManager.IMPORTANCE_HIGH
						);

						nm.createNotificationChannel(channel);
					}
					builder.setChannelId("my_channel");
				}
			}
		}
		// The fixed id 1 means only one notification from here is visible at a time.
		nm.notify(1, builder.build());
	}
	
}
