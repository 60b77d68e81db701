package torsavik.transit;

import org.junit.Test;

public class DebugTest extends JobTest {
  void show(String what) { System.out.println("=== " + what + " [" + page().getClass().getSimpleName() + "] toast=" + toast() + "\n" + screen()); }
  @Test
  public void a() throws Exception {
    position(40.7128, -74.0060);
    launch();
    tapDrawer("Status"); show("ny");
    tap("Delays"); show("ny expanded");
    app.back(); settle();
    tapDrawer("Status"); show("ny again");
  }
}
