/*
 * Drives the city list from a first start: the index it shows, downloading one city's database,
 * searching, deleting by long press, and what a restart reopens. Tests that edit server files call
 * copyData first, so stubs/data stays the same for the other tests. Downloads are checked through
 * RemoteFile.getFile, whose folder JobTest resets before each test.
 */
package torsavik.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.DataServer;
import torsavik.transit.ui.Item;
import torsavik.transit.util.RemoteFile;
import torsavik.transit.view.CityListPage;
import torsavik.transit.view.HomePage;
import torsavik.transit.view.NavigationPage;

/** J1-J5: the city list, downloading, searching, deleting and restarting into a city. */
public class CityJobsTest extends JobTest {

  @Test
  public void firstStartListsTheIndexCities() {
    launch();
    // With no position set, the first start stays on the list; the 21 rows are the "Cities"
    // heading plus the index entries, the count the search test returns to.
    assertTrue(screen(), screen().startsWith("Cities\nBrisbane | Australia | (Translink)"));
    assertEquals(21, rows().size());
  }

  @Test
  public void firstStartInsideOneCityOpensItsDownload() {
    // A position inside Reykjavik makes the first start skip the list and open that city's home
    // page.
    position(64.147, -21.943);
    launch();
    assertTrue(screen(), page() instanceof HomePage);
    assertTrue(screen(), screen().startsWith("Reykjavik"));
  }

  @Test
  public void failedIndexDownloadShowsItsError() {
    // A missing data folder makes the index download fail; the exception's name must show in a
    // toast while the page keeps only its heading.
    DataServer.root = new File("target/no-such-data");
    launch();
    assertTrue(toast(), toast().contains("FileNotFoundException"));
    assertEquals("Cities", screen());
  }

  @Test
  public void tappedCityDownloadsAndOpensWithItsDrawer() {
    launch();
    tap("Vienna");
    assertTrue(screen(), page() instanceof HomePage);
    assertTrue(screen(), screen().startsWith("Vienna"));
    assertTrue(RemoteFile.getFile(app, "wien.db").exists());
    app.openDrawer();
    settle();
    assertTrue(drawnRows(drawer()), drawnRows(drawer()).contains("Routes"));
  }

  @Test
  public void closingTheDownloadPageKeepsTheCityList() {
    launch();
    // The click is not followed by a settle, so the close icon is tapped while the download page
    // is on top; the file still arrives, yet no database gets opened.
    row("Vienna").performClick();
    tapIcon(R.raw.ic_clear);
    assertTrue(screen(), page() instanceof CityListPage);
    assertTrue(RemoteFile.getFile(app, "wien.db").exists());
    assertEquals(null, app.getDatabase());
  }

  @Test
  public void searchPutsPrefixMatchesFirst() {
    launch();
    tapIcon(R.raw.ic_search);
    // The typed text itself is row 0, prefix matches such as Copenhagen come next, and "San
    // Francisco" still shows because it contains "co" further in; Vienna, without "co", is left
    // out.
    type("co");
    assertEquals(screen(), "co", rows().get(0));
    assertTrue(screen(), rows().get(1).startsWith("Copenhagen"));
    assertTrue(screen(), screen().contains("San Francisco"));
    assertFalse(screen(), screen().contains("Vienna"));
    tapIcon(R.raw.ic_clear);
    assertEquals(screen(), 21, rows().size());
  }

  @Test
  public void longPressDeletesADownloadedCity() {
    launch();
    // Opening Reykjavik after Vienna leaves Vienna downloaded but no longer the open city when the
    // list returns.
    tap("Vienna");
    tapDrawer("Cities");
    tap("Reykjavik");
    tapDrawer("Cities");
    assertTrue(screen(), page() instanceof CityListPage);
    View vienna = row("Vienna");
    assertTrue(drawnText(vienna), vienna.isLongClickable());
    vienna.performLongClick();
    settle();
    View delete = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
    assertTrue(drawnRows(delete), drawnRows(delete).contains("Delete"));
    // The popup's first item row is Delete; after it the file is gone and the row no longer takes
    // long presses.
    clickFirstItem(delete);
    assertFalse(RemoteFile.getFile(app, "wien.db").exists());
    assertFalse(drawnText(vienna), vienna.isLongClickable());
  }

  @Test
  public void restartOpensTheSavedCityAndPullsANewerFile() throws IOException {
    File data = copyData();
    launch();
    tap("Reykjavik");
    restart();
    assertTrue(screen(), screen().startsWith("Reykjavik"));

    // The hourly check is due and the server's file is newer: it is downloaded and reloaded.
    app.setPreferences("check-reykjavik", 0L);
    assertTrue(new File(data, "gtfs/reykjavik").setLastModified(System.currentTimeMillis() + 60000));
    restart();
    waitFor("the update toast", () -> "Updated".equals(toast()));
    assertTrue(screen(), page() instanceof HomePage);
  }

  @Test
  public void endedTimetableWarnsOnTheHomePage() throws IOException {
    File data = copyData();
    File city = new File(data, "gtfs/wien");
    // Moving the service end date from 2030 to 2020 puts the whole timetable in the past.
    Files.writeString(new File(city, "calendar.txt").toPath(), Files.readString(new File(city, "calendar.txt").toPath()).replace("20301231", "20201231"));
    // One removed day falls inside the range and one falls after its new end, so the shown end
    // date must stay Dec 31, 2020.
    Files.writeString(new File(city, "calendar_dates.txt").toPath(), "service_id,date,exception_type\nWD,20201225,2\nWE,20301228,2\n");
    launch();
    tap("Vienna");
    // A removed day past the end leaves the range as it is.
    assertTrue(screen(), screen().contains("Outdated Dec 31, 2020"));
  }
}
