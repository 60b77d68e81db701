/*
 * Checks the service status pages of several cities. Each test sets a position in one city before
 * launch, opens Status from the drawer, and checks the order and text of the alert rows, with row
 * 0 as the header. Tapping an alert starts an ACTION_VIEW intent, and nextLink reads it back. Two
 * tests change the copied feed files first, so copyData has to run before openStatus.
 */
package torsavik.transit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** J28: the service status pages of the city add-ons, reached from the city's drawer. */
public class StatusJobsTest extends JobTest {

  private void openStatus(double lat, double lon) {
    position(lat, lon);
    launch();
    tapDrawer("Status");
  }

  /**
   * Robolectric records each activity start, so this returns the link of the last tap; a tap that
   * started nothing gives null here and fails the test.
   */
  private String nextLink() {
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    return intent.getDataString();
  }

  @Test
  public void ottawaShowsNewestFirstAndOpensLinks() {
    openStatus(45.41, -75.70);
    assertTrue(screen(), rows().get(1).endsWith("| Line 1 service restored | Trains run normally."));
    assertTrue(screen(), rows().get(2).contains("Snow plan in effect"));
    assertTrue(screen(), rows().get(3).contains("Detour on Route 6"));
    tap("Snow plan");
    assertEquals("https://www.octranspo.com/en/alerts/snow", nextLink());
  }

  @Test
  public void gatineauMergesBothFeedsByDate() {
    openStatus(45.50, -75.71);
    // The two feeds are merged into one list by date, so the December 20 item from one feed leads.
    assertEquals(screen(), "Dec 20, 2026, 6:00 AM | Holiday schedule | Holiday schedule from December 20.", rows().get(1));
    assertTrue(screen(), rows().get(2).contains("Detour on Rue Laurier"));
    assertTrue(screen(), rows().get(3).contains("New route 800"));
    tap("Rue Laurier");
    assertEquals("https://www.sto.ca/en/laurier", nextLink());
  }

  @Test
  public void newJerseyStripsTheDateFromTitles() {
    openStatus(40.7357, -74.1724);
    // The header plus four items, with the date removed from each title and shown in the row's
    // date column.
    assertEquals(screen(), 5, rows().size());
    assertTrue(screen(), rows().get(1).startsWith("Dec 16, 2026, 5:10 PM | Trains are running"));
    assertEquals(screen(), "Dec 15, 2026, 7:45 AM | Northeast Corridor delays | Up to 15 minute delays due to signal problems.", rows().get(3));
  }

  @Test
  public void newYorkTogglesTheLongTextAndShowsTheCacheAgain() throws IOException {
    // The bus alert has no long description.
    Path bus = new File(copyData(), "feeds/web.mta.info/ServiceStatusBus.xml").toPath();
    // The reluctant .*? removes each element separately; without DOTALL it only matches elements
    // that sit on a single line.
    Files.write(bus, new String(Files.readAllBytes(bus), UTF_8).replaceAll("<LongDescription>.*?</LongDescription>", "").getBytes(UTF_8));
    openStatus(40.7128, -74.0060);
    assertTrue(screen(), rows().get(2).endsWith("| M15+ | M15 SBS detour"));
    assertTrue(screen(), rows().get(1).endsWith("| 1 | Delays on the 1 line"));
    assertTrue(screen(), rows().get(3).contains("| A | C | Planned work on the A line"));
    // Tapping a title shows the long text in its place, and tapping that text shows the title
    // again.
    tap("Delays on the 1 line");
    assertTrue(screen(), rows().get(1).contains("Northbound 1 trains are delayed"));
    tap("Northbound");
    assertTrue(screen(), rows().get(1).endsWith("Delays on the 1 line"));

    app.back();
    settle();
    tapDrawer("Status");
    // Within five minutes the cached items show under the time they were fetched.
    assertEquals(screen(), 5, rows().size());
    // The 1-line alert has moved from row 1 to row 2, so one extra row now leads the cached list.
    assertTrue(screen(), rows().get(2).endsWith("| 1 | Delays on the 1 line"));
  }

  @Test
  public void sanFranciscoKeepsFeedOrder() {
    openStatus(37.7749, -122.4194);
    // Rows appear in feed order rather than being sorted by date.
    assertTrue(screen(), rows().get(1).endsWith("| N Judah shuttle buses | Buses replace trains between Duboce and Church."));
    assertTrue(screen(), rows().get(2).contains("Stop closure at Market and 5th"));
    assertTrue(screen(), rows().get(3).contains("Elevator outage at Powell"));
  }

  @Test
  public void failedFeedShowsItsError() throws IOException {
    File data = copyData();
    // With the feed file deleted, the page shows only its header and the toast names the
    // missing-file exception.
    assertTrue(new File(data, "feeds/api.511.org/servicealerts.json").delete());
    openStatus(37.7749, -122.4194);
    assertTrue(toast(), toast().contains("FileNotFoundException"));
    assertEquals("Status", screen());
  }
}
