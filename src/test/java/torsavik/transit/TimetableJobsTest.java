/*
 * Drives the timetable pages of the Reykjavik data: favorites on the home page, the drawer, the
 * route table and its search, a route's timetable with its stop pickers, calendar and reverse, and
 * the section, stop, trip, nearby, agency and settings pages. Most tests call openReykjavik and
 * then tap by visible text, reading rows as strings whose parts are separated by " | ". The
 * helpers here add a drag on the home list, key presses, a drawer-state check and a weekday pick
 * from the calendar. Some tests rewrite the copied GTFS files before launch, and the settings test
 * rebuilds the activity from its restart intent.
 */
package torsavik.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import android.content.Intent;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import torsavik.transit.view.HomePage;
import torsavik.transit.view.RoutePage;
import torsavik.transit.view.RouteTablePage;
import torsavik.ui.DragList;
import torsavik.ui.Style;

/** J6-J15, J17, J18: the timetable pages of a plain city, from its home page. */
public class TimetableJobsTest extends JobTest {

  /** Long-presses a home row and drags it down by the given number of rows. */
  private void drag(View row, float rows) {
    // The long click must be handled, or the list never enters its drag state and the moves below
    // would do nothing.
    assertTrue(row.performLongClick());
    DragList list = (DragList) row.getParent();
    // The drag starts at the row's centre and moves by whole row heights: for a row at top 100
    // with height 60, y is 130 and a drag of 1.6 rows ends at 226, past the middle of the next
    // row.
    float y = row.getTop() + row.getHeight() / 2f, to = y + rows * row.getHeight();
    long now = SystemClock.uptimeMillis();
    // The down, move and up events go to the parent DragList 50 ms apart, at a fixed x of 10.
    list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, to, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, to, 0));
    settle();
  }

  @Test
  public void favoritesAreStarredShownReorderedAndKept() {
    startOfMinute();
    openReykjavik();
    starFour();
    // The rows are read once, so they can be compared with the rows shown after the time tick.
    List<String> rows = rows();
    assertEquals(screen(), "5 | Market - Zoo", rows.get(1));
    // Route 9 runs day and night, so the section has departures at any hour.
    assertTrue(screen(), rows.get(2).matches("((\\d+'|\\d+:\\d\\d) \\| • \\| )*(\\d+'|\\d+:\\d\\d) \\| Market Square \\| University \\| .*"));
    assertEquals(screen(), "Airport", rows.get(3));
    assertEquals(screen(), "(2) | Central Station", rows.get(4));
    // A TIME_TICK broadcast redraws the page, and the favorite's departure row must read the same
    // afterwards.
    app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_TIME_TICK));
    settle();
    assertEquals(rows.get(2), rows().get(2));

    // Dragging the route 1.6 rows down puts it below Airport; after restart the new order is still
    // there, so the reorder is saved.
    drag(row("Market - Zoo"), 1.6f);
    assertEquals(screen(), "Airport", rows().get(2));
    assertEquals(screen(), "5 | Market - Zoo", rows().get(3));
    restart();
    assertEquals(screen(), "Airport", rows().get(2));
    assertEquals(screen(), "5 | Market - Zoo", rows().get(3));
  }

  @Test
  public void favoriteGoneFromNewerDataOpensMissingPage() throws IOException {
    File data = copyData();
    openReykjavik();
    tap("Routes");
    tap("9");
    tapIcon(R.raw.ic_favorite_off);
    tapDrawer("Favorites");
    assertEquals(screen(), "9 | University - Market", rows().get(1));

    // A newer timetable without route 9: the entry stays, shown as missing.
    File city = new File(data, "gtfs/reykjavik");
    // Dropping every line that starts with b9 from these three files removes route 9 from the
    // timetable.
    for (String name : new String[] {"routes.txt", "trips.txt", "stop_times.txt"}) {
      Path file = new File(city, name).toPath();
      Files.write(file, Files.readAllLines(file).stream().filter(line -> !line.startsWith("b9")).collect(Collectors.toList()));
    }
    // The newer modification time and the reset check preference together make the restart pick up
    // the changed files, which waitFor then awaits as the Updated toast.
    assertTrue(city.setLastModified(System.currentTimeMillis() + 60000));
    app.setPreferences("check-reykjavik", 0L);
    restart();
    waitFor("the update", () -> "Updated".equals(toast()));
    assertEquals(screen(), "9 | University - Market", rows().get(1));
    tap("9");
    assertEquals("MissingPage", page().getClass().getSimpleName());
    assertEquals("9 University - Market", rows().get(0).replaceAll("\\p{Z}", " "));
    // Unstarring the missing favorite returns to the home page and removes the entry.
    tapIcon(R.raw.ic_favorite_on);
    assertTrue(screen(), page() instanceof HomePage);
    assertFalse(screen(), screen().contains("University - Market"));
  }

  private boolean drawerOpen() {
    // The DrawerLayout is looked up under the window's decor view, and the check is whether its
    // left-edge drawer is open.
    return findAny(app.getWindow().getDecorView(), DrawerLayout.class).isDrawerOpen(Gravity.LEFT);
  }

  private void key(int code) {
    // The key event goes straight to the activity's onKeyDown, and settle lets the drawer finish
    // moving.
    app.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    settle();
  }

  @Test
  public void drawerOpensLeadsToPagesAndClosesOnBack() {
    openReykjavik();
    tapIcon(R.raw.ic_menu);
    assertTrue(drawerOpen());
    assertEquals("Transit\n3.9.6\nFavorites\nRoutes\nNearby\nStops\nPlan\nMap\nCities\nSettings\nReykjavik",
        drawnRows(drawer()).replaceAll("[^A-Za-z0-9.\n]", ""));
    key(KeyEvent.KEYCODE_BACK);
    assertFalse(drawerOpen());
    assertTrue(page() instanceof HomePage);

    key(KeyEvent.KEYCODE_MENU);
    assertTrue(drawerOpen());
    tap(drawer(), "Stops");
    assertFalse(drawerOpen());
    // Choosing Stops from the drawer closes the drawer and shows all eight stops.
    assertTrue(screen(), screen().startsWith("Stops (8)"));
    tapDrawer("Routes");
    assertTrue(page() instanceof RouteTablePage);
    // An open page is returned to rather than stacked again.
    tapDrawer("Stops");
    assertTrue(screen(), screen().startsWith("Stops (8)"));
    // The content view still holds only two children after these drawer taps.
    assertEquals(2, app.getContentView().getChildCount());
  }

  @Test
  public void routeTableGroupsByTypeWithNearbyRoutes() {
    openReykjavik();
    assertTrue(row("Routes").isImportantForAccessibility());
    tap("Routes");
    // Nearby (from the device position), then subway, tram (both 5s in one block), ferry, bus.
    assertEquals("Routes\nM1\n5\n5\n9\nM1\n5\nF\n9", screen().replace("\nAd", ""));
    tap("M1");
    assertTrue(screen(), screen().startsWith("* M1 Airport - Harbour"));
    app.back();
    settle();
    // A press beside the blocks that slides onto the block tapped before is no tap.
    slideOnto("M1");
    assertTrue(screen(), screen().startsWith("Routes"));
    // tapLast is used because "5" appears in more than one block, and the last one is the tram
    // block holding both routes.
    tapLast("5");
    assertEquals("5\n5 | Zoo - University | City Bus\n5 | Market - Zoo | City Bus", screen());
    tap("Zoo - University");
    assertTrue(screen(), screen().startsWith("* 5 Zoo - University"));
  }

  @Test
  public void routeSearchMatchesIdsThenNamesAndFiltersByAgency() {
    openReykjavik();
    tap("Routes");
    tapIcon(R.raw.ic_search);
    // Opening the search lists all five routes; "9" then matches by id, and "har" matches route
    // names.
    assertEquals("Routes (5)", rows().get(0));
    type("9");
    assertEquals("9\n9 | University - Market", screen());
    type("har");
    assertEquals("har\nF | Harbour Ferry\nM1 | Airport - Harbour", screen());
    type("");
    tapIcon(R.raw.ic_more);
    // Picking an agency in the more dialog limits the list to that agency's routes.
    tap(dialog(), "Harbour Line");
    assertEquals("Harbour Line\nF | Harbour Ferry", screen());
  }

  /** Opens route 5 (Market - Zoo) from the route table. */
  private void openRoute5() {
    tap("Routes");
    tapLast("5");
    tap("Market - Zoo");
  }

  @Test
  public void routeTimetablePickersCalendarSectionsAndReverse() throws IOException {
    // The exception day, the 25th of this month, removes the timetable that runs on its weekday
    // and adds the other: weekdays run from 5:00 hourly (and 23:50), weekends every three hours from 6:00.
    Calendar day = Calendar.getInstance();
    // If the 25th is a Saturday, the file gets "WE,<date>,2", which removes the weekend service,
    // and "WD,<date>,1", which adds the weekday one.
    day.set(Calendar.DAY_OF_MONTH, 25);
    boolean weekend = day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    String exception = new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
    File city = new File(copyData(), "gtfs/reykjavik");
    Files.writeString(new File(city, "calendar_dates.txt").toPath(), "service_id,date,exception_type\n"
        + (weekend ? "WE," : "WD,") + exception + ",2\n" + (weekend ? "WD," : "WE,") + exception + ",1\n");
    openReykjavik();
    openRoute5();
    assertEquals("* 5 Market - Zoo", rows().get(0).replaceAll("\\p{Z}", " "));
    // Departures from Market Street fall on :00 or :50, so Central Station, three minutes later,
    // shows :03 or :53.
    assertTrue(screen(), rows().get(3).matches("\\d+:[05]3 \\| (\\d+'|\\d+:\\d\\d)"));

    tap("Central Station");
    tap(dialog(), "Market Street");
    assertEquals("* 5 Market Street * Zoo", rows().get(0).replaceAll("\\p{Z}", " "));
    assertTrue(screen(), rows().get(3).matches("\\d+:[05]0 \\| (\\d+'|\\d+:\\d\\d)"));

    String date = new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(day.getTime());
    tapIcon(R.raw.ic_calendar);
    tap(dialog(), "25");
    assertTrue(screen(), rows().get(3).startsWith(date + " | ("));
    // On a weekend 25th the weekday timetable runs, with its first departure at 5 AM; on a weekday
    // 25th the weekend timetable runs from 6 AM.
    assertEquals(screen(), weekend ? "5 | AM" : "6 | AM", rows().get(4));
    tap(date);
    // Tapping the date row returns to live departures at the picked stop.
    assertTrue(screen(), rows().get(3).matches("\\d+:[05]0 \\| (\\d+'|\\d+:\\d\\d)"));

    // Tapping the reverse row swaps the ends but stays on a RoutePage.
    tap("5 | Zoo | Market Street");
    assertEquals("* 5 Zoo * Market Street", rows().get(0).replaceAll("\\p{Z}", " "));
    assertTrue(page() instanceof RoutePage);
  }

  @Test
  public void sectionPageMergesEveryRouteBetweenTwoStops() {
    openReykjavik();
    openRoute5();
    tap("(2) | 5 | 5");
    assertEquals("Central Station * Zoo", rows().get(0).replaceAll("\\p{Z}", " "));
    // Departures of both 5s, in time order, then one row per route.
    assertTrue(screen(), rows().get(1).matches("5 \\| \\d+:[05][37] \\| (\\d+'|\\d+:\\d\\d)"));
    assertEquals(screen(), 2, rows().stream().filter(row -> row.startsWith("5 | ") && row.contains("Zoo")).count());
    // A width below one departure's block still measures.
    View trips = row("5 | ");
    // Measuring with an exact width of 10 px must give exactly 10, even though one departure's
    // block is wider than that.
    trips.measure(MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    assertEquals(10, trips.getMeasuredWidth());
  }

  @Test
  public void stopSearchByNameIdAndSubstring() {
    openReykjavik();
    tap("Stops");
    assertEquals("Stops (8)", rows().get(0));
    type("mar");
    // The stop search matches by substring, and each row lists the routes serving that stop.
    assertEquals("mar\nMarket Square | 5 | 9\nMarket Street | 5", screen());
    type("port");
    assertEquals("port\nAirport | M1", screen());
    type("");
    assertEquals(8, rows().size());
  }

  /** Taps a weekday between the 14th and the 20th of this month (one number on the month's page). */
  private void pickWeekday() {
    Calendar day = Calendar.getInstance();
    day.set(Calendar.DAY_OF_MONTH, 14);
    // At most two days are added, so the tapped day is the 14th, 15th or 16th; for example, if the
    // 14th is a Saturday the loop stops on Monday the 16th.
    while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
      day.add(Calendar.DAY_OF_MONTH, 1);
    }
    tapIcon(R.raw.ic_calendar);
    tap(dialog(), String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
  }

  @Test
  public void stopDeparturesTripTimelineAndFixedTime() {
    openReykjavik();
    tap("Stops");
    tap("(2) | Central Station");
    // The group: its name, then each platform with its routes.
    assertEquals(screen(), 3, rows().stream().filter(row -> row.endsWith("Central Station")).count());
    assertTrue(screen(), screen().contains("M1 | "));
    assertTrue(screen(), screen().contains("5 | "));

    tapDrawer("Routes");
    tap("M1");
    pickWeekday();
    // The 23:15 trip from Central Station to the Harbour, and its whole line.
    tapLast("15");
    assertEquals("TripPage", page().getClass().getSimpleName());
    String trip = screen();
    // (?s) lets .* run across lines, so the whole trip screen is matched as one string, with stops
    // in the order Airport, University, Central Station, Harbour.
    assertTrue(trip, trip.matches("(?s).*\\| 14' \\| Airport.*\\| 6' \\| University.*\\| Central Station.*\\| 4' \\| Harbour.*"));
    tap("| University");
    // The stop at the trip's time: a date row that returns to live times.
    assertTrue(screen(), rows().get(1).matches(".*\\| \\w+ \\d+, \\d{4} \\| \\(\\w+\\)"));
    tap(rows().get(1));
    // Tapping the date row swaps it for live times, so row 1 no longer matches the date pattern.
    assertFalse(screen(), rows().get(1).matches(".*\\| \\w+ \\d+, \\d{4} \\| \\(\\w+\\)"));
  }

  @Test
  public void stopAfterTheLastTripGroupsItsIdleRoutes() {
    openReykjavik();
    openRoute5();
    pickWeekday();
    // The day's last trip, 23:53 from Central Station, reaches the Zoo at 23:59.
    tapLast("53");
    tap("| Zoo |");
    // The second-to-last row holds the routes with no more trips that day; tapping it adds two
    // rows, one of which is the ferry.
    String idle = rows().get(rows().size() - 2);
    assertEquals(screen(), "5 | 5 | F", idle);
    int count = rows().size();
    tap(idle);
    assertEquals(screen(), count + 2, rows().size());
    assertTrue(screen(), screen().contains("\nF | Harbour Ferry"));
  }

  @Test
  public void nearbyStopsWaitForAFixThenListByDistance() throws InterruptedException {
    launch();
    tap("Reykjavik");
    tap("Nearby");
    // The ProgressBar remains until a position fix arrives.
    assertNotNull(find(page(), android.widget.ProgressBar.class));
    assertEquals("Nearby", screen());
    // A fix of three seconds ago: accurate and fresh now, stale when refreshed a little later.
    position(64.1466, -21.9426, 3000);
    settle();
    assertNull(find(page(), android.widget.ProgressBar.class));
    assertEquals(screen(), "30 m | Central Station", rows().get(1));
    assertTrue(screen(), screen().indexOf("550 m | Market Square") < screen().indexOf("550 m | Market Street"));
    // The 3 s age plus the 2.5 s sleep makes the first fix about 5.5 s old at refresh, so the new
    // position decides the order and Airport comes first.
    Thread.sleep(2500);
    tapIcon(R.raw.ic_refresh);
    position(64.1666, -21.9226);
    settle();
    assertEquals(screen(), "Airport", rows().get(1));
  }

  @Test
  public void agencyInfoListsRoutesAndOpensTheLink() {
    openReykjavik();
    tapDrawer("Reykjavik");
    // Each agency row shows its name, route count, route ids and, when present, its link.
    assertEquals("Reykjavik\nCity Bus | (4) | M1 | 5 | 5 | 9 | https://citybus.example\nHarbour Line | (1) | F", screen());
    tap("City Bus");
    assertEquals("https://citybus.example", shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test
  public void settingsSwitchUnitsAndRestartForThemeAndFont() {
    openReykjavik();
    tapDrawer("Settings");
    tap("Units");
    // List item 1 selects English units, so the nearby distance is then shown in yards.
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
    settle();
    assertTrue(screen(), screen().contains("Units: English"));
    tapDrawer("Nearby");
    assertEquals(screen(), "40 yd | Central Station", rows().get(1));

    tapDrawer("Settings");
    tap("Theme");
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
    // Picking a theme finishes the activity and starts a restart intent; the test builds a fresh
    // activity from that intent and replaces controller and app, so later helpers act on the new
    // one.
    Intent restart = shadowOf(app).getNextStartedActivity();
    assertTrue(app.isFinishing());
    controller = Robolectric.buildActivity(TransportApp.class, restart).setup();
    app = controller.get();
    settle();
    assertTrue(screen(), screen().startsWith("Settings"));
    assertTrue(screen(), screen().contains("Theme: Dark"));
    // The dark theme must also reach the shared Style, not only the settings text.
    assertFalse(Style.get().isLight());
  }
}
