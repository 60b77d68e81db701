/*
 * Holds app-wide display settings: light or dark colors, pixel scaling and edge shading.
 * Constructing a Style sets the static colors, g and iconSize and makes it the instance get()
 * returns, so it must exist before any view calls Style.get().
 */
package torsavik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.View;

public class Style {
  
  private static Style style;
  public static Style get() {
    return style;
  }
  
  public static int bg;
  public static int fg;
  public static int press;
  public static int iconSize;
  public static int g;

  public static final int normal = 16;
  public static final int small = 13;
  
  private final boolean light;
  private final float fontDpi;
  private final float dpi;
  
  public float scale(float size)
  {
    return size * dpi;
  }
  
  public int scale(int size)
  {
    // Rounds to the nearest pixel: with dpi 2.0, scale(12) gives 24.
    return (int)(size * dpi + .5f);
  }
  
  public Style(Context context, boolean light) {
    style = this;
    this.light = light;
    bg = light ? 0xffffffff : 0xff000000;
    fg = light ? 0xff212121 : 0xfffafafa;
    press = light ? 0xffeeeeee : 0xff424242;
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // The stored font size index must be 0 to 3, choosing a factor from 0.9 to 1.2.
    int pref = ((AppActivity)context).getPreferences().getInt("fontsize", 1);
    float size = new float[] { .9f, 1f, 1.1f, 1.2f }[pref];
    fontDpi = metrics.ydpi / metrics.density / 161.55f * size;
    // Font sizes use fontDpi alone; lengths also multiply by scaledDensity.
    dpi = fontDpi * metrics.scaledDensity;
    g = scale(12);
    iconSize = scale(19);
  }
  
  private static Paint getShader(int height, int topAlpha, int bottomAlpha) {
    Paint paint = new Paint();
    paint.setShader(new LinearGradient(0, 0, 0, height, getTransparent(fg, topAlpha), getTransparent(fg, bottomAlpha), Shader.TileMode.CLAMP));
    return paint;
  }
  private transient Paint topshader, bottomshader;
  
  public static final int getTransparent(int color, int alpha) {
    // Replaces the alpha byte: 0xff212121 at alpha 32 becomes 0x20212121; color 0 stays 0.
    return color != 0 ? color & 0xffffff | (alpha << 24) : 0;
  }
  
  public final int getColor(float hue) {
      return Color.HSVToColor(new float[] { hue, 1, light ? .6f : .9f });
  }
  
  public boolean isLight() {
    return light;
  }
  
  public float scaleFont(int size)
  {
    return size * fontDpi;
  }

  public void shade(View view, Canvas canvas, boolean top, boolean bottom, int offset) {
    // offset is the scroll position, so the shades land at the visible edges rather than the
    // content's.
    if (offset != 0) {
      canvas.translate(0, offset);
    }
    int width = view.getWidth();
    int height = view.getHeight();
    if (top) {
      // Built lazily and kept, so later changes to fg or g don't affect them.
      if (topshader == null) {
        topshader = getShader(g, 0x10, 0x00);
      }
      canvas.drawRect(0, 0, width, g, topshader);
    }
    if (bottom) {
      if (bottomshader == null) {
        bottomshader = getShader(g, 0x00, 0x10);
      }
      // Moves down to the bottom strip, then back, leaving the canvas as the caller had it.
      canvas.translate(0, height - g);
      canvas.drawRect(0, 0, width, g, bottomshader);
      canvas.translate(0, g - height);
    }
    if (offset != 0) {
      canvas.translate(0, -offset);
    }
  }
}
