/*
 * Builds vector icons from compact raw resources and caches them. The private constructor decodes
 * a byte stream into Path commands, readCoordinate maps each coordinate byte into a square
 * centered on the origin, and get returns one shared instance per scale and resource pair,
 * creating it on first request.
 */
package torsavik.ui;

import android.content.Context;
import android.graphics.Path;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Icon extends Path {

  /**
   * The outer key is the scale and the inner key the resource id; entries are never removed.
   */
  private static final Map<Float, SparseArray<Icon>> lists = new HashMap<>();

  // Reads a path from a raw resource: each command byte is followed by its coordinate bytes
  private Icon(Context context, int resid, float scale) {
    try {
      InputStream input = new BufferedInputStream(context.getResources().openRawResource(resid));
      int i = input.read();
      while (i != -1) {
        if (i == 'M') {
          moveTo(readCoordinate(input, scale), readCoordinate(input, scale));
        } else if (i == 'L') {
          lineTo(readCoordinate(input, scale), readCoordinate(input, scale));
        } else if (i == 'C') {
          cubicTo(readCoordinate(input, scale), readCoordinate(input, scale), readCoordinate(input, scale), readCoordinate(input, scale), readCoordinate(input, scale), readCoordinate(input, scale));
        } else if (i == 'Q') {
          quadTo(readCoordinate(input, scale), readCoordinate(input, scale), readCoordinate(input, scale), readCoordinate(input, scale));
        } else if (i == 'Z') {
          close();
        } else {
          throw new IllegalArgumentException(resid + " " + scale + " " + i);
        }
        i = input.read();
      }
      input.close();
    } catch (Exception e) {
      throw new RuntimeException(resid + " " + scale, e);
    }
  }

  /**
   * Maps a byte 0–255 to -0.5..+0.5 of scale: with scale 48, byte 255 gives 24 and byte 0 gives
   * -24, so the shape spans scale units around the origin.
   */
  private float readCoordinate(InputStream input, float scale) throws IOException {
    return (input.read() / 255f - .5f) * scale;
  }

  public static Icon get(Context context, int resid, float scale) {
    SparseArray<Icon> list = lists.get(scale);
    if (list == null) {
      lists.put(scale, list = new SparseArray<>());
    }
    // Callers get the cached instance itself, so altering the returned path alters it for every
    // user of that pair.
    Icon icon = list.get(resid);
    if (icon == null) {
      list.put(resid, icon = new Icon(context, resid, scale));
    }
    return icon;
  }
}
