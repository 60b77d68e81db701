package torsavik.transit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.DataServer;
import standin.Network;
import torsavik.transit.ui.Item;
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
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAccuracy(5);
    location.setTime(System.currentTimeMillis());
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
  protected static void settle() {
    for (int quiet = 0, round = 0; quiet < 5 && round < 400; round++) {
      boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
      shadowOf(Looper.getMainLooper()).idle();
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
    List<String> rows = new ArrayList<>();
    collect(page(), rows, new ArrayList<>());
    return rows;
  }

  protected String screen() {
    return String.join("\n", rows());
  }

  private static void collect(View view, List<String> rows, List<View> views) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), rows, views);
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
      views.add(view);
    }
  }

  /** What a custom view draws as text, in drawing order, separated by " | ". */
  protected static String drawnText(View view) {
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
    view.draw(canvas);
    return text.toString();
  }

  /** Taps the first shown row of the top page whose text contains the words. */
  protected void tap(String words) {
    List<String> rows = new ArrayList<>();
    List<View> views = new ArrayList<>();
    collect(page(), rows, views);
    for (int i = 0; i < rows.size(); i++) {
      if (rows.get(i).contains(words)) {
        assertTrue(words + " is not clickable", views.get(i).performClick());
        settle();
        return;
      }
    }
    fail("no row shows \"" + words + "\" in:\n" + String.join("\n", rows));
  }

  /** Taps the shown icon of the top page (or of the given view) drawn from the raw resource. */
  protected void tapIcon(int raw) {
    tapIcon(page(), raw);
  }

  protected void tapIcon(View root, int raw) {
    IconView icon = findIcon(root, Icon.get(app, raw, Style.get().scale(24)));
    if (icon == null) {
      fail("no icon " + app.getResources().getResourceEntryName(raw) + " shown");
    }
    icon.performClick();
    settle();
  }

  protected static IconView findIcon(View view, Icon wanted) {
    if (view.getVisibility() != View.VISIBLE) {
      return null;
    }
    if (view instanceof IconView) {
      try {
        Field field = IconView.class.getDeclaredField("icon");
        field.setAccessible(true);
        return field.get(view) == wanted ? (IconView) view : null;
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        IconView found = findIcon(((ViewGroup) view).getChildAt(i), wanted);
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
