/*
 * Shows content as an undimmed, title-less dialog that closes on an outside tap and, given a
 * control, opens just below that control's left edge.
 */
package torsavik.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class PopupDialog extends Dialog {
  
  @SuppressLint("InlinedApi") public PopupDialog(View view, View control, View content) {
    super(view.getContext());
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(content);
    setCanceledOnTouchOutside(true);
    Window window = getWindow();
    window.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    if (control != null) {
      View decor = window.getDecorView();
      int x = -decor.getPaddingLeft();
      // Starts from the control's height to sit below it, minus the window padding so the content
      // edge lines up; control must lie inside view for the walk up the parents to stop.
      int y = control.getHeight() - decor.getPaddingTop();
      // Sum the offsets of the control up to the given ancestor view
      for (; control != view; control = (View)control.getParent()) {
        x += control.getLeft() - control.getScrollX();
        y += control.getTop() - control.getScrollY();
      }
      WindowManager.LayoutParams params = window.getAttributes();
      params.gravity = Gravity.START | Gravity.TOP;
      params.x = x;
      params.y = y;
    }
    show();
  }
}
