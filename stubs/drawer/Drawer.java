// Stand-in: the app's drawer is androidx DrawerLayout; this thin subclass adds the
// no-argument closeDrawer() that AppActivity calls.
package drawer;

import android.content.Context;

import androidx.drawerlayout.widget.DrawerLayout;

public class Drawer extends DrawerLayout {

  public Drawer(Context context) {
    super(context);
  }

  public void closeDrawer() {
    closeDrawers();
  }
}
