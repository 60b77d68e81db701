package torsavik.transit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DataServer;
import standin.Network;
import torsavik.transit.ui.GroupWidget;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.RemoteFile;
import torsavik.transit.view.NavigationPage;
import torsavik.ui.Icon;
import torsavik.ui.IconView;
import torsavik.ui.Style;

/**
 * Runs the app as its users do: launched through the manifest's launcher intent under Robolectric,
 * on the network stand-in, driven by taps on what the pages show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class JobTest {

  protected ActivityController<TransportApp> controller;
  protected TransportApp app;

  @Before
  public void installStandIns() {
    Network.install();
    DataServer.root = new File("stubs/data");
    try {
      // Each test gets new app folders; the app picks its folder once per process.
      Field dir = RemoteFile.class.getDeclaredField("dir");
      dir.setAccessible(true);
      dir.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    Application context = RuntimeEnvironment.getApplication();
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  @After
  public void closeApp() {
    if (controller != null && !app.isFinishing()) {
      controller.pause().stop().destroy();
    }
  }

  /** Sets the device's position, as a GPS fix of now. */
  protected static void position(double lat, double lon) {
    position(lat, lon, 0);
  }

  /** Sets the device's position, as a GPS fix of the given age. */
  protected static void position(double lat, double lon, long age) {
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAccuracy(5);
    location.setTime(System.currentTimeMillis() - age);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(manager).simulateLocation(location);
  }

  /** Starts the app from its launcher intent and lets it settle. */
  protected TransportApp launch() {
    Application context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    controller = Robolectric.buildActivity(TransportApp.class, intent).setup();
    app = controller.get();
    settle();
    return app;
  }

  /** Runs the main looper and waits for background work until nothing is left for a while. */
  protected void settle() {
    settle(app);
  }

  /** Runs the main looper, draws the window as a screen does, and waits for background work. */
  protected static void settle(Activity activity) {
    Canvas screen = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    for (int quiet = 0, round = 0; quiet < 5 && round < 1000; round++) {
      boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && background.getActiveCount() == 0
          && background.getQueue().isEmpty();
      // The clock moves on a little each round, so animations (the drawer's) run their course.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
      if (activity != null && activity.getWindow() != null) {
        activity.getWindow().getDecorView().draw(screen);
      }
      quiet = idle ? quiet + 1 : 0;
      sleep(10);
    }
  }

  protected static void waitFor(String what, BooleanSupplier condition) {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      sleep(10);
    }
    fail("timed out waiting for " + what);
  }

  /** Waits out a minute's last seconds, so that times counted from now stay put through a short job. */
  protected static void startOfMinute() {
    long second = System.currentTimeMillis() % 60000;
    if (second > 45000) {
      sleep(60100 - second);
    }
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** The page on top of the stack. */
  protected View page() {
    ViewGroup pages = app.getContentView();
    return pages.getChildAt(pages.getChildCount() - 1);
  }

  /** The text that each shown view of the top page draws, one entry per view. */
  protected List<String> rows() {
    return rows(page());
  }

  protected static List<String> rows(View root) {
    List<String> rows = new ArrayList<>();
    collect(root, rows, new ArrayList<>());
    return rows;
  }

  protected String screen() {
    return String.join("\n", rows());
  }

  protected static String drawnRows(View root) {
    return String.join("\n", rows(root));
  }

  /** One shown row: its view and, for a block of a GroupWidget, the point to touch. */
  private static final class Spot {

    final View view;
    final float x;
    final float y;

    Spot(View view, float x, float y) {
      this.view = view;
      this.x = x;
      this.y = y;
    }

    void tap() {
      if (Float.isNaN(x)) {
        assertTrue(view + " is not clickable", view.performClick());
        return;
      }
      long now = SystemClock.uptimeMillis();
      view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
      view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
  }

  private static void collect(View view, List<String> rows, List<Spot> spots) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), rows, spots);
      }
      return;
    }
    if (view instanceof GroupWidget) {
      try {
        Field blocks = GroupWidget.class.getDeclaredField("blocks");
        blocks.setAccessible(true);
        for (Object block : (List<?>) blocks.get(view)) {
          int[] bounds = new int[4];
          String[] names = {"x", "y", "width", "height"};
          for (int i = 0; i < 4; i++) {
            Field field = GroupWidget.Block.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            bounds[i] = field.getInt(block);
          }
          Method draw = GroupWidget.Block.class.getDeclaredMethod("draw", Canvas.class, int.class, int.class, int.class, int.class);
          draw.setAccessible(true);
          String text = recorded(view, canvas -> {
            try {
              Painter.get(view, canvas);
              draw.invoke(block, canvas, bounds[0], bounds[1], bounds[2], bounds[3]);
            } catch (ReflectiveOperationException e) {
              throw new AssertionError(e);
            }
          });
          if (!text.isEmpty()) {
            rows.add(text);
            spots.add(new Spot(view, bounds[0] + bounds[2] / 2f, bounds[1] + bounds[3] / 2f));
          }
        }
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
      return;
    }
    String text = null;
    if (view instanceof TextView) {
      CharSequence content = ((TextView) view).getText();
      CharSequence hint = ((TextView) view).getHint();
      text = content.length() > 0 ? content.toString() : hint != null ? hint.toString() : null;
    } else if (view instanceof Item.Widget) {
      text = drawnText(view);
    }
    if (text != null && !text.isEmpty()) {
      rows.add(text);
      spots.add(new Spot(view, Float.NaN, Float.NaN));
    }
  }

  /** What a custom view draws as text, in drawing order, separated by " | ". */
  protected static String drawnText(View view) {
    return recorded(view, view::draw);
  }

  private static String recorded(View view, Consumer<Canvas> drawing) {
    final StringBuilder text = new StringBuilder();
    int width = Math.max(view.getWidth(), 1), height = Math.max(view.getHeight(), 1);
    Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawText(String string, float x, float y, Paint paint) {
        text.append(text.length() > 0 ? " | " : "").append(string);
      }

      @Override
      public void drawText(CharSequence string, int start, int end, float x, float y, Paint paint) {
        drawText(string.subSequence(start, end).toString(), x, y, paint);
      }
    };
    drawing.accept(canvas);
    return text.toString();
  }

  /** Taps the shown row of the top page whose text is the words, else the first that contains them. */
  protected void tap(String words) {
    tap(page(), words);
  }

  protected void tap(View root, String words) {
    spot(root, words).tap();
    settle();
  }

  /** Opens the drawer and taps its entry. */
  protected void tapDrawer(String words) {
    app.openDrawer();
    settle();
    tap(drawer(), words);
  }

  protected View row(String words) {
    return row(page(), words);
  }

  protected static View row(View root, String words) {
    return spot(root, words).view;
  }

  /** Taps the last shown row of the top page whose text is exactly the words. */
  protected void tapLast(String words) {
    List<String> rows = new ArrayList<>();
    List<Spot> spots = new ArrayList<>();
    collect(page(), rows, spots);
    spots.get(rows.lastIndexOf(words)).tap();
    settle();
  }

  private static Spot spot(View root, String words) {
    List<String> rows = new ArrayList<>();
    List<Spot> spots = new ArrayList<>();
    collect(root, rows, spots);
    int exact = rows.indexOf(words);
    if (exact >= 0) {
      return spots.get(exact);
    }
    for (int i = 0; i < rows.size(); i++) {
      if (rows.get(i).contains(words)) {
        return spots.get(i);
      }
    }
    throw new AssertionError("no row shows \"" + words + "\" in:\n" + String.join("\n", rows));
  }

  /** Presses the row's widget at its top left corner, slides onto the row and lifts there. */
  protected void slideOnto(String words) {
    Spot spot = spot(page(), words);
    long now = SystemClock.uptimeMillis();
    spot.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    spot.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, spot.x, spot.y, 0));
    spot.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, spot.x, spot.y, 0));
    settle();
  }

  /** Types into the top page's first text field, as a keyboard does. */
  protected void type(String text) {
    EditText field = find(page(), EditText.class);
    field.setText(text);
    settle();
  }

  /** The first shown view of the type below the view. */
  protected static <T extends View> T find(View view, Class<T> type) {
    return find(view, type, true);
  }

  /** Clicks the first item row below the view (a popup's only entry, say). */
  protected void clickFirstItem(View root) {
    find(root, Item.Widget.class).performClick();
    settle();
  }

  /** The window of the newest dialog (a popup list, a picker). */
  protected static View dialog() {
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  /** Opens Reykjavik, the plain test city, from a first start at its central station. */
  protected void openReykjavik() {
    position(64.1466, -21.9426);
    launch();
    assertTrue(screen(), screen().startsWith("Reykjavik"));
  }

  /** Stars route 5 (Market - Zoo), its section to the Zoo, the Airport stop and the Central group. */
  protected void starFour() {
    tap("Routes");
    tapLast("5");
    tap("Market - Zoo");
    tapIcon(R.raw.ic_favorite_off);
    tapDrawer("Routes");
    tapLast("9");
    tap("(2) | 5 | 9");
    tapIcon(R.raw.ic_favorite_off);
    tapDrawer("Stops");
    tap("Airport");
    tapIcon(R.raw.ic_favorite_off);
    app.back();
    settle();
    tap("(2) | Central Station");
    tapIcon(R.raw.ic_favorite_off);
    tapDrawer("Favorites");
  }

  /** Ends the app's activity and starts it again from the launcher. */
  protected void restart() {
    controller.pause().stop().destroy();
    launch();
  }

  /** Points the data server at a copy of stubs/data that a test may change. */
  protected static File copyData() throws IOException {
    Path from = new File("stubs/data").toPath();
    Path to = Files.createTempDirectory("data");
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path path : (Iterable<Path>) paths::iterator) {
        Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    DataServer.root = to.toFile();
    return DataServer.root;
  }

  /** Taps the shown icon of the top page (or of the given view) drawn from the raw resource. */
  protected void tapIcon(int raw) {
    tapIcon(page(), raw);
  }

  /** Taps the last shown icon below the view that is drawn from the raw resource. */
  protected void tapIcon(View root, int raw) {
    List<IconView> icons = new ArrayList<>();
    findIcons(root, Icon.get(app, raw, Style.get().scale(24)), icons);
    if (icons.isEmpty()) {
      fail("no icon " + app.getResources().getResourceEntryName(raw) + " shown");
    }
    icons.get(icons.size() - 1).performClick();
    settle();
  }

  private static void findIcons(View view, Icon wanted, List<IconView> icons) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof IconView) {
      try {
        Field field = IconView.class.getDeclaredField("icon");
        field.setAccessible(true);
        if (field.get(view) == wanted) {
          icons.add((IconView) view);
        }
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        findIcons(((ViewGroup) view).getChildAt(i), wanted, icons);
      }
    }
  }

  /** The drawer's page, shown or not. */
  protected NavigationPage drawer() {
    return findAny(app.getWindow().getDecorView(), NavigationPage.class);
  }

  /** The first view of the type below the view, shown or not. */
  protected static <T extends View> T findAny(View view, Class<T> type) {
    return find(view, type, false);
  }

  private static <T extends View> T find(View view, Class<T> type, boolean shown) {
    if (type.isInstance(view) && (!shown || view.getVisibility() == View.VISIBLE)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type, shown);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  protected static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }
}
