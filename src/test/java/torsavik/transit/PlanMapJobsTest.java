package torsavik.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import org.junit.Test;

import torsavik.transit.ui.MapWidget;
import torsavik.transit.view.HomePage;
import torsavik.ui.DragList;

/** J19 the journey planner and J20 the map, from the home page's footer and the drawer. */
public class PlanMapJobsTest extends JobTest {

  /** The planner's departure (0) or arrival (1) row. */
  private ViewGroup planRow(int row) {
    return (ViewGroup) ((ViewGroup) page()).getChildAt(1 + row);
  }

  /** Types into a planner row and picks the first suggestion, as a user does. */
  private void pick(int row, String text) {
    AutoCompleteTextView field = find(planRow(row), AutoCompleteTextView.class);
    field.setText(text);
    waitFor("suggestions for " + text, () -> field.getAdapter().getCount() > 0);
    field.getOnItemClickListener().onItemClick(null, null, 0, 0);
    settle();
  }

  /** Drags the map by the given pixels. */
  private void pan(MapWidget map, float dx, float dy) {
    long now = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
    settle();
  }

  @Test
  public void plannerFindsDirectAndTransferRoutes() {
    openReykjavik();
    tap("Plan");
    pick(1, "zoo");
    // No departure yet: with a new fix, the stops around it stand in as the origin.
    position(64.1466, -21.9426);
    settle();
    assertTrue(screen(), rows().get(1).endsWith("Central Station"));
    assertTrue(screen(), screen().endsWith("Zoo\n5\n5"));

    pick(0, "street");
    assertEquals("Market Street * Zoo", rows().get(0).replaceAll("\\p{Z}", " "));
    assertTrue(screen(), screen().endsWith("Zoo\n5"));

    tapIcon(planRow(0), R.raw.ic_clear);
    assertEquals("", find(planRow(0), AutoCompleteTextView.class).getText().toString());
    pick(0, "air");
    assertTrue(screen(), screen().endsWith("Zoo\nM1 | 5\nM1 | 5\nM1 | F"));

    tapIcon(R.raw.ic_favorite_off);
    tapDrawer("Favorites");
    assertTrue(screen(), page() instanceof HomePage);
    // The starred plan is a row of its own (an icon) that opens the plan again.
    DragList favorites = find(page(), DragList.class);
    assertEquals(1, favorites.getChildCount());
    favorites.getChildAt(0).performClick();
    settle();
    assertTrue(screen(), screen().endsWith("M1 | 5\nM1 | 5\nM1 | F"));
  }

  @Test
  public void mapPickerChoosesTheStopsAtItsCentre() {
    openReykjavik();
    tapDrawer("Plan");
    tapIcon(planRow(0), R.raw.ic_map);
    MapWidget map = find(page(), MapWidget.class);
    // About 2.2 km north and 1 km east of the station: the airport.
    pan(map, -927, 2129);
    tap("OK");
    assertEquals("Airport", find(planRow(0), AutoCompleteTextView.class).getText().toString());

    tapIcon(planRow(1), R.raw.ic_map);
    pan(find(page(), MapWidget.class), 300, 300);
    tap("Cancel");
    assertEquals("", find(planRow(1), AutoCompleteTextView.class).getText().toString());
  }

  @Test
  public void mapShowsDeparturesOfStopsInViewAndFollowsMoves() {
    openReykjavik();
    tap("Map");
    MapWidget map = find(page(), MapWidget.class);
    String shown = drawnText(map);
    assertTrue(shown, shown.startsWith("M1 | "));
    assertTrue(shown, shown.contains("5 | "));
    pan(map, -927, 2129);
    shown = drawnText(map);
    assertTrue(shown, shown.startsWith("M1 | "));
    assertFalse(shown, shown.contains("5 | "));

    app.back();
    settle();
    tapDrawer("Map");
    assertEquals("MapPage", page().getClass().getSimpleName());
  }
}
