/*
 * Vertical list that stacks its children top to bottom and lets the user reorder them by dragging.
 * A long press on a child added through addDragView picks that child up, finger moves slide it and
 * reflow the others around a gap, and release moves it to the new index and reports both indexes
 * to the listener. While drag is non-null, touches are intercepted, onLayout is skipped so the
 * manual positions stay, and a border is drawn around the dragged view.
 */
package torsavik.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

public class DragList extends ViewGroup implements View.OnLongClickListener {

  public interface Listener {

    void dragged(final int from, final int to);

  }

  private final Listener listener;
  private transient Paint paint;
  /**
   * from is the dragged view's start index, to its target index, where -1 means after the last
   * child, and lastY the finger y from which the next offset is measured.
   */
  private int from, to, lastY;
  private View drag;

  public DragList(final Context context, final Listener listener) {
    super(context);
    this.listener = listener;
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  public void addDragView(final View view) {
    addView(view);
    view.setOnLongClickListener(this);
  }

  @Override
  protected void dispatchDraw(final Canvas canvas) {
    if (drag != null) {
      if (paint == null) {
        paint = new Paint();
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setColor(Style.fg);
      }
      canvas.drawRect(0, drag.getTop(), getWidth(), drag.getBottom(), paint);
    }
    super.dispatchDraw(canvas);
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // Records y on touch-down so the first move after the long press has a starting point.
      lastY = (int) event.getY();
    }
    return drag != null;
  }

  @Override
  protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
    // Skipped during a drag, or a relayout would snap the moved views back.
    if (drag == null) {
      final int count = getChildCount(), width = right - left;
      for (int i = 0, pos = 0; i < count; i++) {
        final View child = getChildAt(i);
        final int height = child.getMeasuredHeight(), nextPos = pos + height;
        child.layout(0, pos, width, nextPos);
        pos = nextPos;
      }
    }
  }

  @Override
  public boolean onLongClick(final View view) {
    drag = view;
    drag.setPressed(false);
    invalidate();
    for (int i = getChildCount() - 1; i >= 0; i--) {
      if (getChildAt(i) == drag) {
        to = from = i;
        break;
      }
    }
    playSoundEffect(SoundEffectConstants.CLICK);
    // Keeps parents such as scrolling containers from taking over the gesture.
    getParent().requestDisallowInterceptTouchEvent(true);
    return true;
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    int height = 0;
    for (int i = getChildCount() - 1; i >= 0; i--) {
      final View child = getChildAt(i);
      // A height spec of 0 is UNSPECIFIED, so each child takes its natural height, and the list is
      // their sum.
      child.measure(widthMeasureSpec, 0);
      height += child.getMeasuredHeight();
    }
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    if (drag == null) { // not events related to reordering
      return super.onTouchEvent(event);
    }
    final int action = event.getAction();
    if (action == MotionEvent.ACTION_MOVE) {
      final int y = (int) event.getY(), offset = y - lastY;
      int top = drag.getTop();
      if (offset != 0) {
        // Clamps the new top to the range from 0 to the list height minus the dragged height.
        top = Math.max(0, Math.min(top + offset, getHeight() - drag.getHeight()));
      }
      if (top != drag.getTop()) {
        // lastY advances only when the view actually moved, so while pinned at an edge the finger
        // must come back before the view moves again.
        lastY = y;
        drag.layout(0, top, drag.getWidth(), top + drag.getHeight());
        to = -1;
        final int count = getChildCount(), width = getWidth();
        // Lays out the other children in order and opens a gap the size of the dragged view before
        // the first child whose middle lies below the dragged top. After from the index drops by
        // one because the dragged view leaves its slot. Example: four rows of 100 px, from=0 and
        // top=160 give to=2; if no child qualifies, to stays -1.
        for (int i = 0, cutOff = 0; i < count; i++) {
          if (i == from) {
            continue;
          }
          final View child = getChildAt(i);
          final int height = child.getHeight(), dragTop = top;
          if ((to == -1) && (dragTop < (cutOff + height / 2))) {
            to = (i < from) ? i : i - 1;
            cutOff += drag.getHeight();
          }
          if (child.getTop() != cutOff) {
            child.layout(0, cutOff, width, cutOff + height);
          }
          cutOff += height;
        }
      }
    }
    else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
      // On release or cancel, a changed index moves the view for real and notifies the listener,
      // who receives -1 when it was appended last.
      if (from != to) {
        removeViewAt(from);
        if (to == -1) {
          addView(drag);
        }
        else { // shift up/down
          addView(drag, to);
        }
        listener.dragged(from, to);
      }
      else { // reset
        // When nothing changed, the view snaps back directly under its previous sibling, or to 0
        // when it is the first.
        final int top = (to == 0) ? 0 : getChildAt(to - 1).getBottom();
        drag.layout(0, top, getWidth(), top + drag.getHeight());
        invalidate(); // clean up drag border artifact
      }
      getParent().requestDisallowInterceptTouchEvent(false);
      drag = null;
    }
    // Every event is consumed while dragging.
    return true;
  }

}
