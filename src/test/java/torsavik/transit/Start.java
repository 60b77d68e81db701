package torsavik.transit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The start (README): launches the app from its launcher intent, lets it settle and writes a
 * picture of its window to target/start.png. Not part of the test suite.
 */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start extends JobTest {

  @Test
  public void start() throws Exception {
    launch();
    View window = app.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    File file = new File("target/start.png").getAbsoluteFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("The app's window: " + file);
    System.out.println(screen());
  }
}
