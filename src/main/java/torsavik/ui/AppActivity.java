/*
 * Base activity that keeps a stack of page views in one FrameLayout, wrapped in a DrawerLayout
 * when a subclass supplies a navigation view. addPage hides and disables the top page and pushes a
 * new one, and back pops the top and shows the page beneath; backTo, setPage and
 * removePreviousPage reshape the same stack. The back, menu and search keys are routed through the
 * drawer and the stack. Pause and resume are forwarded to the top page's enabled flag and to an
 * optional ad. The activity also holds one pending permission listener and offers preference and
 * theme helpers. Subclasses supply the ad, the navigation view and the theme.
 */
package torsavik.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import torsavik.util.Ad;

public abstract class AppActivity extends Activity implements DrawerLayout.DrawerListener {

  public interface PermissionListener {

    boolean onRequestPermissionsResult(AppActivity activity, int requestCode, String[] permissions, int[] grantResults);

  }

  private DrawerLayout drawer;
  private FrameLayout pages;
  private Ad ad;
  /**
   * The single listener waiting for a permission result; a new request replaces it, and it is
   * cleared only when it returns true.
   */
  private transient PermissionListener listener;

  private void hideSoftInputFromWindow() {
    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pages.getWindowToken(), 0);
  }

  /**
   * The previous top page stays in the container, invisible and disabled, so back can show it
   * again in its old state.
   */
  public void addPage(final View page) {
    hideSoftInputFromWindow();
    final int count = pages.getChildCount();
    if (count > 0) {
      final View last = pages.getChildAt(count - 1);
      last.setVisibility(View.INVISIBLE);
      last.setEnabled(false);
    }
    pages.addView(page);
    page.setVisibility(View.VISIBLE);
    page.requestFocus();
    currentPage(page);
  }

  /**
   * Returns null when fewer than two pages are stacked, which lets onKeyDown pass the back key to
   * the system.
   */
  public View back() {
    final int count = pages.getChildCount();
    if (count <= 1) {
      return null;
    }
    hideSoftInputFromWindow();
    final View last = pages.getChildAt(count - 1), previous = pages.getChildAt(count - 2);
    pages.removeView(last);
    last.setEnabled(false);
    previous.setVisibility(View.VISIBLE);
    previous.requestFocus();
    previous.setEnabled(true);
    currentPage(previous);
    return previous;
  }

  /**
   * Matches the exact class, searching from the bottom, then pops until that page is on top.
   * Example: count=4 with a match at index 1 calls back twice, leaving two pages.
   */
  public boolean backTo(final Class<?> clz) {
    for (int i = 0, count = pages.getChildCount(); i < count; i++) {
      if (pages.getChildAt(i).getClass() == clz) {
        for (int j = count - 1; j > i; j--) {
          back();
        }
        return true;
      }
    }
    return false;
  }

  public void closeDrawers() {
    if (drawer != null) {
      drawer.closeDrawers();
    }
  }

  protected abstract Ad createAd();

  protected abstract View createNavigationView();

  /**
   * Hook called with the page that has just become the top, after addPage and after back; it does
   * nothing by default.
   */
  protected void currentPage(final View page) {
  }

  public Ad getAd() {
    return ad;
  }

  public FrameLayout getContentView() {
    return pages;
  }

  /**
   * Unlike backTo, this accepts subclasses and searches from the top, so it returns the most
   * recent matching page.
   */
  public View getPage(final Class<?> clz) {
    for (int i = pages.getChildCount() - 1; i >= 0; i--) {
      final View page = pages.getChildAt(i);
      if (clz.isInstance(page)) {
        return page;
      }
    }
    return null;
  }

  public List<View> getPages(final Class<?> clz) {
    final List<View> views = new ArrayList<View>();
    for (int i = 0, count = pages.getChildCount(); i < count; i++) {
      final View page = pages.getChildAt(i);
      if (clz.isInstance(page)) {
        views.add(page);
      }
    }
    return views;
  }

  public SharedPreferences getPreferences() {
    return getPreferences(MODE_PRIVATE);
  }

  public boolean hasAd() {
    return (ad != null) && ad.hasAd();
  }

  @SuppressLint("NewApi")
  public boolean hasPermission(final String permission, final int code, final PermissionListener listener) {
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {
      this.listener = listener;
      requestPermissions(new String[]{permission}, code);
      return false;
    }
    return true;
  }

  protected boolean isLight() {
    // Only an explicit night mode counts as dark; an undefined night mode counts as light.
    return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
  }

  protected boolean isRestarted() {
    // The extra is set by restart, so it is true only in an activity started from there.
    return getIntent().getBooleanExtra("restarted", false);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    updateTheme();
    pages = new FrameLayout(this);
    // The container starts disabled and onResume uses that as a first-resume marker.
    pages.setEnabled(false);
    ad = createAd();
    final View view;
    final View navigationView = createNavigationView();
    if (navigationView == null) {
      view = pages;
    }
    else {
      drawer = new DrawerLayout(this);
      drawer.addView(pages, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // Converts 280 dp to pixels against the 160 dpi baseline. Example: 480 dpi gives
      // 480*280/160=840 px.
      final int width = getResources().getDisplayMetrics().densityDpi * 280 / DisplayMetrics.DENSITY_DEFAULT;
      drawer.addView(navigationView, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
      drawer.setDrawerListener(this);
      view = drawer;
    }
    setContentView(view);
  }

  @Override
  protected void onDestroy() {
    if (ad != null) {
      ad.destroy(getContentView());
    }
    super.onDestroy();
  }

  @Override
  public void onDrawerClosed(final View view) {
  }

  @Override
  public void onDrawerOpened(final View view) {
  }

  @Override
  public void onDrawerSlide(final View view, final float offset) {
  }

  @Override
  public void onDrawerStateChanged(final int state) {
    if (state == 1) { // dragging
      hideSoftInputFromWindow();
    }
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // A held back key, with a repeat count above zero, finishes the activity at once. A single
      // press first closes an open drawer, then pops a page, and only with one page left reaches
      // super.
      if (event.getRepeatCount() > 0) {
        finish();
        return true;
      }
      else if (drawer != null && drawer.isDrawerOpen(Gravity.LEFT)) {
        closeDrawers();
        return true;
      }
      else if (back() != null) {
        return true;
      }
    }
    else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
      openDrawer();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The top page is disabled while paused, and onResume enables it again.
    if (pages.getChildCount() > 0) {
      pages.getChildAt(pages.getChildCount() - 1).setEnabled(false);
    }
    if (ad != null) {
      ad.pause(getContentView());
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // A listener that returns false stays registered for later results.
    if ((listener != null) && listener.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
      listener = null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    (!pages.isEnabled() || pages.getChildCount() == 0 ? pages : pages.getChildAt(pages.getChildCount() - 1)).setEnabled(true);
    if (ad != null) {
      ad.resume(getContentView());
    }
  }

  public void openDrawer() {
    if (drawer != null) {
      // DrawerLayout.openDrawer throws IllegalArgumentException when no drawer view has that
      // gravity, and the catch turns the key press into a no-op.
      try {
        hideSoftInputFromWindow();
        drawer.openDrawer(Gravity.LEFT);
      }
      catch (final IllegalArgumentException e) {
      }
    }
  }

  public void removeAd() {
    if (ad != null) {
      ad.remove(getContentView());
    }
  }

  /**
   * Drops the page just below the top, so the next back skips it.
   */
  public void removePreviousPage() {
    final int count = pages.getChildCount();
    if (count > 1) {
      pages.removeViewAt(count - 2);
    }
  }

  /**
   * Finishes this instance and starts a new one of the same class, marked through the restarted
   * extra.
   */
  public void restart() {
    finish();
    startActivity(new Intent(this, getClass()).putExtra("restarted", true));
  }

  /**
   * Disables the old top before clearing, then pushes the new page as the only one.
   */
  public void setPage(final View page) {
    final int count = pages.getChildCount();
    if (count != 0) {
      pages.getChildAt(count - 1).setEnabled(false);
      pages.removeAllViews();
    }
    addPage(page);
  }

  /**
   * Takes alternating keys and values, for example ("a", 1, "b", null) puts the int a and removes
   * b. An unsupported value type throws IllegalArgumentException before apply, so that call saves
   * nothing. An odd count fails on the missing value.
   */
  public void setPreferences(final Object... pairs) {
    final SharedPreferences.Editor editor = getPreferences().edit();
    for (int i = 0; i < pairs.length; i += 2) {
      final String key = (String) pairs[i];
      final Object value = pairs[i + 1];
      if (value == null) {
        editor.remove(key);
      }
      else if (value instanceof String) {
        editor.putString(key, (String) value);
      }
      else if (value instanceof Boolean) {
        editor.putBoolean(key, (Boolean) value);
      }
      else if (value instanceof Integer) {
        editor.putInt(key, (Integer) value);
      }
      else if (value instanceof Long) {
        editor.putLong(key, (Long) value);
      }
      else if (value instanceof Float) {
        editor.putFloat(key, (Float) value);
      }
      else {
        throw new IllegalArgumentException();
      }
    }
    editor.apply();
  }

  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  protected void setTheme(final boolean isLight, final int statusBar) {
    final int sdk = Build.VERSION.SDK_INT;
    setTheme(sdk >= Build.VERSION_CODES.LOLLIPOP ? (isLight ? android.R.style.Theme_Material_Light_NoActionBar : android.R.style.Theme_Material_NoActionBar)
                                                 : (isLight ? android.R.style.Theme_Holo_Light_NoActionBar : android.R.style.Theme_Holo_NoActionBar));
    if (sdk >= Build.VERSION_CODES.M) {
      final Window window = getWindow();
      window.setStatusBarColor(statusBar);
      window.setNavigationBarColor(statusBar);
      if (isLight) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
      }
    }
  }

  /**
   * Called first in onCreate, before any view exists.
   */
  protected abstract void updateTheme();

}
