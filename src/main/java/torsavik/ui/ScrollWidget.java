package torsavik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ScrollWidget extends ScrollView {
  
  public ScrollWidget(Context context, View view) {
    super(context);
    addView(view);
    // Stretches short content to fill the visible area.
    setFillViewport(true);
    setVerticalScrollBarEnabled(false);
    setOverScrollMode(OVER_SCROLL_NEVER);
    setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
  }
  
  public static void scrollTo(View view) {
    ViewParent parent = view.getParent();
    // Only the nearest ScrollWidget ancestor is scrolled.
    while (parent != null) {
      if (parent instanceof ScrollWidget) {
        final ScrollWidget scroll = (ScrollWidget)parent;
        // Posted so the scroll runs after pending layout, once the view's bounds are current. The
        // view's bottom, in the scroll's own coordinates, comes to the bottom of the visible area.
        view.post(new Runnable() {
          public void run() {
            Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
            scroll.offsetDescendantRectToMyCoords(view, rect);
            scroll.smoothScrollTo(0, rect.bottom - scroll.getHeight());
          }
        });
        break;
      }
      parent = parent.getParent();
    }
  }
  
  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int scrollY = getScrollY();
    // The canvas is in scrolled coordinates here, so the shade is offset by scrollY. The bottom
    // shade shows while the child extends below the visible area.
    Style.get().shade(this, canvas, scrollY != 0, getChildAt(0).getHeight() > getHeight() + scrollY, scrollY);
  }
}
