package torsavik.transit;

import org.junit.Test;

public class DebugTest extends JobTest {
  void show(String what) { System.out.println("=== " + what + " [" + page().getClass().getSimpleName() + "] toast=" + toast() + "\n" + screen()); }
  @Test
  public void a() throws Exception {
    position(64.1466, -21.9426);
    launch();
    tap("Routes"); tapLast("5"); show("chooser");
    tap("Market - Zoo"); show("route b5");
    app.back(); settle(); app.back(); settle();
    tapIcon(R.raw.ic_search); show("route search");
    type("5"); show("search 5");
    type("zoo"); show("search zoo");
  }
  @Test
  public void b() throws Exception {
    position(64.1466, -21.9426);
    launch();
    tap("Routes"); tapLast("5"); tap("Zoo - University");
    show("route t5");
    tap("Central Station"); show("from picker?"); tap("Zoo"); show("picked zoo as from?");
  }
}
