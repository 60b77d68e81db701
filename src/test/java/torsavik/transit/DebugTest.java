package torsavik.transit;

import org.junit.Test;

public class DebugTest extends JobTest {
  void show(String what) { System.out.println("=== " + what + " [" + page().getClass().getSimpleName() + "]\n" + screen()); }
  @Test
  public void a() throws Exception {
    position(64.1466, -21.9426);
    launch();
    show("home");
    tap("Routes"); show("routes");
    tap("M1"); show("route M1");
    app.back(); settle();
    tap("5"); show("route 5 (chooser?)");
  }
  @Test
  public void b() throws Exception {
    position(64.1466, -21.9426);
    launch();
    tap("Stops"); show("stops");
    tap("Central Station"); show("stop central");
  }
  @Test
  public void c() throws Exception {
    position(64.1466, -21.9426);
    launch();
    tap("Nearby"); show("nearby");
    tapDrawer("Reykjavik"); show("info");
    tapDrawer("Settings"); show("settings");
  }
}
