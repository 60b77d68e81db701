/*
 * Covers the jobs that reach the app through Android rather than through taps: a departure alarm
 * posting its notification, the home screen widget and its minute tick, the update started when
 * connectivity returns, and the ad banner. Each test plays the platform's part by hand through
 * Robolectric shadows: it sends the scheduled PendingIntent, broadcasts the widget and
 * connectivity intents, or builds the started service. It then checks what the app drew, stored or
 * posted.
 */
package torsavik.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import torsavik.transit.util.RemoteFile;
import torsavik.transit.util.UpdateService;
import torsavik.transit.view.HomePage;

/** J16 alarm, J21 widget, J22 background update, J23 ads: the jobs that run through the host. */
public class HostJobsTest extends JobTest {

  @Test
  public void departureAlarmPostsTheNotification() throws Exception {
    openReykjavik();
    tap("Routes");
    tap("M1");
    tap(rows().get(5));
    tapIcon(R.raw.ic_alarm);
    assertEquals("AlarmPage", page().getClass().getSimpleName());
    List<String> rows = rows();
    // Row 2 holds the time to departure, such as "7'" or "1:05"; with a colon the first part
    // counts hours, so "1:05" gives 60 minutes and "7'" gives 7.
    int due = Integer.parseInt(rows.get(2).replace("'", "").split(":")[0]) * (rows.get(2).contains(":") ? 60 : 1);
    // An option is offered only if it comes before the departure: with 7 minutes due only the 5'
    // row shows, and with 60 all four show.
    for (int option = 5; option <= 20; option += 5) {
      String label = "| " + option + "' |";
      assertEquals(label, option < due, rows.stream().anyMatch(row -> row.contains(label)));
    }
    tap("| 10' |");
    assertEquals("TripPage", page().getClass().getSimpleName());
    assertNotNull(toast());

    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // The alarm must be a wall-clock wakeup in the future; its PendingIntent is then sent by hand,
    // as the platform would do at trigger time.
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
    alarm.operation.send();
    settle();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("my_channel", notification.getChannelId());
    assertEquals("M1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Central Station \u2013 Harbour", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The notification carries a subtext exactly when the confirming toast had text.
    assertEquals(toast().length() > 0, notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).length() > 0);
    assertEquals(new ComponentName(app, TransportApp.class), shadowOf(notification.contentIntent).getSavedIntent().getComponent());
  }

  /**
   * Reads the bitmap that the widget's RemoteViews gave the ImageView, or null when nothing has
   * been drawn yet.
   */
  private Bitmap widgetBitmap(int id) {
    View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view.findViewById(R.id.widget)).getDrawable();
    return drawable == null ? null : drawable.getBitmap();
  }

  @Test
  public void widgetDrawsTheLastDeparturesAndSurvivesANewProcess() throws Exception {
    startOfMinute();
    openReykjavik();
    tap("Stops");
    tap("Airport");
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    ShadowAppWidgetManager widgets = shadowOf(manager);
    // The launcher places the widget with its size, then the platform enables and updates it.
    Bundle size = new Bundle();
    size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
    size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
    ComponentName provider = new ComponentName(app, TransportWidget.class);
    int id = 7;
    widgets.setAllowedToBindAppWidgets(true);
    long placed = System.currentTimeMillis();
    // Binding succeeds only because binding was allowed just before; the time read beforehand
    // bounds where the first tick may fall.
    assertTrue(manager.bindAppWidgetIdIfAllowed(id, provider, size));
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    settle();
    Bitmap first = widgetBitmap(id);
    assertNotNull(first);
    // A blank bitmap of the same size and config is the comparison, so a widget that draws nothing
    // fails.
    assertFalse(first.sameAs(Bitmap.createBitmap(first.getWidth(), first.getHeight(), first.getConfig())));

    // A new process: nothing in memory, the departures come back from the "widget" preference.
    Field data = TransportWidget.class.getDeclaredField("data");
    data.setAccessible(true);
    data.set(null, null);
    widgets.getViewFor(id).findViewById(R.id.refresh).performClick();
    settle();
    assertTrue(first.sameAs(widgetBitmap(id)));
    // The refresh and the minute tick: the next tick is set for the coming minute.
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    ShadowAlarmManager.ScheduledAlarm tick = shadowOf(alarms).getNextScheduledAlarm();
    // The tick falls on a minute boundary within the minute after placing: placed at 12:00:30.5,
    // it is set for 12:01:00. startOfMinute keeps the test clear of a boundary that would push the
    // tick past placed + 60000.
    assertEquals(0, tick.getTriggerAtMs() % 60000);
    assertTrue(tick.getTriggerAtMs() > placed && tick.getTriggerAtMs() <= placed + 60000);
    // Android 12 and later refuse a PendingIntent without a mutability flag.
    assertTrue(shadowOf(tick.operation).isImmutable());
    tick.operation.send();
    settle();
    assertNotNull(widgetBitmap(id));
  }

  @Test
  public void connectivityReturningUpdatesTheSavedCity() throws IOException {
    File data = copyData();
    openReykjavik();
    // The activity is closed and the controller cleared, so the update runs with no activity and
    // the After hook does not destroy it a second time.
    controller.pause().stop().destroy();
    controller = null;
    File db = RemoteFile.getFile(app, "reykjavik.db");
    // A database dated two hours back (7200000 ms) with a zero check time makes the check due; the
    // server folder, one minute old, is still newer than that database.
    assertTrue(db.setLastModified(System.currentTimeMillis() - 7200000));
    long before = db.lastModified();
    app.getSharedPreferences("TransportApp", Context.MODE_PRIVATE).edit().putLong("check-reykjavik", 0).commit();
    assertTrue(new File(data, "gtfs/reykjavik").setLastModified(System.currentTimeMillis() - 60000));

    Context context = RuntimeEnvironment.getApplication();
    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // The broadcast only leads to a request to start UpdateService, which Robolectric records
    // without running, so the test builds the service from that intent and delivers the start
    // command itself.
    shadowOf(Looper.getMainLooper()).idle();
    Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(new ComponentName(context, UpdateService.class), start.getComponent());
    Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
    waitFor("the new timetable", () -> db.lastModified() > before);
  }

  @Test
  public void bannerShowsWithFourFavoritesUntilAdsAreRemoved() {
    openReykjavik();
    starFour();
    // The home page is built with four favorites at the next start; the banner loads soon after.
    restart();
    // One second of main looper time lets the banner's delayed load run before the page is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    settle();
    AdView banner = find(page(), AdView.class);
    assertNotNull(banner);
    // The banner shows as "Ad" between the last favorite and the Routes entry.
    assertTrue(screen(), screen().contains("(2) | Central Station\nAd\nRoutes"));

    tapDrawer("Settings");
    tap("Remove ads");
    assertFalse(screen(), screen().contains("Remove ads"));
    tapDrawer("Favorites");
    assertTrue(page() instanceof HomePage);
    // findAny ignores visibility, so a hidden banner left on the page would also fail this.
    assertNull(findAny(app.getContentView(), AdView.class));
    tapDrawer("Settings");
    assertFalse(screen(), screen().contains("Remove ads"));
  }
}
