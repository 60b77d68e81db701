/*
 * Checks the bike pages that city add-ons open from the drawer. Each test places the device near
 * one city, so launch picks that city, and then reads the rows drawn on the page. A row is
 * compared as the " | "-joined text its view draws, so the order of counts, names and distances
 * within a row is part of what is checked.
 */
package torsavik.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/** J24-J27: the bike pages of the city add-ons, reached from the city's drawer. */
public class BikeJobsTest extends JobTest {

  /**
   * The position must be set before launch, because the city opened at start follows it; the
   * drawer entry can only be tapped once launch has settled.
   */
  private void openBikes(double lat, double lon) {
    position(lat, lon);
    launch();
    tapDrawer("Bike");
  }

  /**
   * find skips hidden views, so this passes both when the ProgressBar is gone and when it is only
   * hidden.
   */
  private void assertSpinnerStopped() {
    ProgressBar spinner = find(page(), ProgressBar.class);
    assertNull("the spinner still shows", spinner);
  }

  @Test
  public void cityBikesNetworkIsSortedByDistanceUnderItsName() {
    openBikes(48.2092, 16.3748);
    // Row 0 is the network's heading, and stations follow it nearest first.
    assertEquals(screen(), "Citybike Wien", rows().get(0));
    assertTrue(screen(), rows().get(1).equals("7 | 5 | Opera | Opernring 2"));
    assertTrue(screen(), rows().get(2).startsWith("12 | Museum Square | 450 m"));
    assertTrue(screen(), rows().get(4).startsWith("3 | North Park | 1.4 km"));
    assertSpinnerStopped();
    // After the refresh the page must hold five rows, as many as were read before it, so a refresh
    // that added rows instead of replacing them fails here.
    tapIcon(R.raw.ic_refresh);
    assertEquals(screen(), 5, rows().size());
  }

  @Test
  public void jcdecauxContractOfGothenburg() {
    openBikes(57.7089, 11.9746);
    assertEquals("Bike", rows().get(0));
    assertTrue(screen(), rows().get(1).equals("6 | 4 | 1 - Central | 130 m | Main Street 1"));
    assertTrue(screen(), rows().get(3).equals("15 | 3 - Harbour | 950 m | Quay 3"));
  }

  @Test
  public void failedFeedShowsItsErrorAndStopsTheSpinner() throws IOException {
    File data = copyData();
    // Deleting this feed from the data copy makes its download throw a FileNotFoundException,
    // whose name must reach the toast; the spinner check proves that the failure also ends the
    // wait.
    assertTrue(new File(data, "feeds/api.jcdecaux.com/bruxelles.json").delete());
    openBikes(50.8503, 4.3517);
    assertTrue(toast(), toast().contains("FileNotFoundException"));
    assertSpinnerStopped();
  }

  @Test
  public void budapestSplitsCodesAndShowsBikesByTheBikeIcon() {
    openBikes(47.4979, 19.0402);
    // Free places first (walk icon), then bikes (bike icon), then the code and the street.
    assertTrue(screen(), rows().get(1).equals("10 | 6 | 0101 | 130 m | Deak Ferenc ter"));
    assertTrue(screen(), rows().get(2).equals("8 | 2 | 0202 | 500 m | Andrassy ut"));
    assertTrue(screen(), rows().get(3).equals("4 | Margaret Island | 1000 m"));
  }

  @Test
  public void londonRowsAreSortedByTheirRealDistance() {
    openBikes(51.5084, -0.1268);
    // Row 1 shows no distance yet comes first, so the order comes from the real distance, not the
    // shown text: 450 yd sorts before 0.7 mi (about 1232 yd).
    assertTrue(screen(), rows().get(1).equals("12 | 7 | River Street  | Clerkenwell"));
    assertTrue(screen(), rows().get(2).equals("20 | 3 | Phillimore Gardens | 450 yd | Kensington"));
    assertTrue(screen(), rows().get(3).equals("16 | Christopher Street | 0.7 mi"));
  }
}
