package torsavik.transit.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import torsavik.transit.model.Calendars;

/**
 * A ticker that sends a tick every minute.
 * It registers a broadcast receiver for Android's system time tick.
 */
public class Ticker extends BroadcastReceiver {
	public static interface Listener {
		/**
		 * Listen to ticks, which are in minute resolution.
		 */
		public void tick(int time);
	}

	private Context context;
	private Listener listener;
	/**
	 * Last day time handed to or read for the listener.
	 */
	private int time;
	
	public Ticker(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
		this.time = Calendars.getDayTime();
		// Registered at once, so pause() must balance it when the owner stops.
		context.registerReceiver(this, new IntentFilter(Intent.ACTION_TIME_TICK));
	}
	
	@Override public void onReceive(Context context, Intent intent) {
		listener.tick(time = Calendars.getDayTime());
	}
	
	public void pause() {
		// Unregistering a receiver that is not registered throws, so calling pause twice is
		// harmless.
		try {
			context.unregisterReceiver(this);
		} catch (IllegalArgumentException iae) {
			// Ignore if the receiver is not registered
		}
	}
	
	/**
	 * Makes sure its up to date.
	 */
	public void resume() {
		context.registerReceiver(this, new IntentFilter(Intent.ACTION_TIME_TICK));

		// The app was paused and resumed...
		// Make sure it is received at least one update
		int oldTick = this.time, newTick = time = Calendars.getDayTime();
		// A tick missed while paused is sent once, when the day time has changed since.
		if (oldTick != newTick) listener.tick(newTick);
	}
}
