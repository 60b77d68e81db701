/*
 * Exercises the Singapore add-on's pages by setting a device position in Singapore, launching,
 * then reaching each page from the home pane or the drawer and checking the rendered rows and
 * screen text. Each row is compared as text whose parts are separated by " | ", and row 0 is the
 * page's header. openSingapore must run first in every test, because it sets the position before
 * launch. The live-arrivals test deletes the arrival feed from the copied data to make a refresh
 * fail.
 */
package torsavik.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

import torsavik.transit.addon.sg.net.Taxi;
import torsavik.transit.addon.sg.view.AlertPane;
import torsavik.transit.addon.sg.view.HomePane;

/** J29-J36: the Singapore add-on, from its home pane and drawer, on DataMall's stand-in. */
public class SingaporeJobsTest extends JobTest {

  /**
   * Sets the position before launch, then checks that the first page is the add-on's HomePane, so
   * every test starts from there.
   */
  private void openSingapore() {
    position(1.3522, 103.8199);
    launch();
    assertTrue(screen(), page() instanceof HomePane);
  }

  @Test
  public void homePaneDrawerAndFavorites() {
    openSingapore();
    app.openDrawer();
    settle();
    // The regex drops every character except letters, digits, dots and newlines, so icons and
    // separators vanish and only the labels, the version and the city remain.
    assertEquals("Transit\n3.9.6\nFavorites\nRoutes\nNearby\nStops\nParking\nBicycle\nStatus\nCities\nSettings\nSingapore",
        drawnRows(drawer()).replaceAll("[^A-Za-z0-9.\n]", ""));
    tap(drawer(), "Stops");
    // Starring stop 83143 should make its name and description the first entry under Favorites.
    tap("83143");
    tapIcon(R.raw.ic_favorite_off);
    tapDrawer("Favorites");
    assertEquals(screen(), "Market Square | Opp Mall", rows().get(1));
  }

  @Test
  public void routesTableSearchAndStopLists() {
    openSingapore();
    tap("Routes");
    // The header comes first, followed by the route ids in table order: 10, 14, then NS.
    assertEquals(screen(), "Routes\n10\n14\nNS", String.join("\n", rows().subList(0, 4)));
    tap("NS");
    assertTrue(screen(), screen().startsWith("NS North South Line\nUniversity"));
    tap("Central Station");
    assertTrue(screen(), screen().startsWith("83141 Central Station Exit B"));

    app.back();
    settle();
    app.back();
    settle();
    tapIcon(R.raw.ic_search);
    // With the search field empty, all three routes are listed and the header shows the count.
    assertTrue(screen(), screen().startsWith("Routes (3)\n10 | Central - University"));
  }

  @Test
  public void stopSearchAndLiveArrivals() throws IOException {
    // The copied data directory is kept so the arrival feed can be deleted from it later.
    File data = copyData();
    openSingapore();
    tap("Stops");
    // The search matches names by substring ("Opp", "harb") and ids by prefix ("8313" finds
    // 83139).
    type("Opp");
    assertEquals(screen(), 2, rows().size());
    assertTrue(screen(), rows().get(1).contains("83143"));
    type("harb");
    assertTrue(screen(), rows().get(1).contains("83147"));
    type("8313");
    assertTrue(screen(), rows().get(1).contains("83139"));
    tap("83139");
    // Each arrival pattern accepts two adjacent minute values, so a minute boundary passing while
    // the test runs does not fail it.
    assertTrue(screen(), rows().get(1).matches("10 \\| (29|30)' \\| • \\| 1[45]' \\| • \\| [23]' \\| University \\| .*"));
    assertTrue(screen(), rows().get(2).matches("14 \\| 2[12]' \\| • \\| [67]' \\| Harbour \\| .*"));
    tap("| University |");
    assertTrue(screen(), screen().contains("Seats Available | • | Single Deck"));

    // A failed refresh keeps the rows and says why.
    assertTrue(new File(data, "feeds/datamall2.mytransport.sg/BusArrivalv2.json").delete());
    // Once the feed file is gone the refresh must fail: the toast names the exception while row 2
    // still shows route 14.
    tapIcon(R.raw.ic_refresh);
    assertTrue(toast(), toast().contains("IOException"));
    assertTrue(screen(), rows().get(2).startsWith("14 | 2"));
  }

  @Test
  public void nearbyStopsFromThePosition() {
    openSingapore();
    tap("Nearby");
    assertTrue(screen(), rows().get(1).contains("83139"));
    // Nearby stops are ordered by distance, so 83147 must come after 83141.
    assertTrue(screen(), screen().indexOf("83147") > screen().indexOf("83141"));
  }

  @Test
  public void carParksSortedByDistance() {
    openSingapore();
    tap("Parking");
    // Each car-park row begins with its number of free lots, and the rows are ordered by distance
    // from the fix.
    assertTrue(screen(), rows().get(1).startsWith("40 | Blk 1 Tampines | 160 m"));
    assertTrue(screen(), rows().get(2).startsWith("300 | • | 12 | Marina | Suntec City"));
    assertTrue(screen(), rows().get(4).startsWith("5 | Harbour | VivoCity"));
  }

  @Test
  public void bicycleParkingNearThePosition() {
    openSingapore();
    tap("Bicycle");
    assertEquals(screen(), "Bicycle\n10 | Bus Stop 83139 | Racks | 60 m\n20 | Central Station Exit A | Yellow Box | 400 m\n"
        + "6 | Harbour Park | Racks | 1.4 km", screen());
  }

  @Test
  public void trainAlertsFromTheStatusEntry() {
    openSingapore();
    tapDrawer("Status");
    assertTrue(screen(), page() instanceof AlertPane);
    // The header plus two alert rows, and no ProgressBar once loading has finished.
    assertEquals(3, rows().size());
    assertTrue(screen(), rows().get(2).startsWith("NSL (Both): NS1,NS2,NS3"));
    assertNull(find(page(), ProgressBar.class));
  }

  @Test
  public void taxiAvailabilityDownloads() throws Exception {
    openSingapore();
    new Taxi();
  }
}
