/*
 * A single view that draws and hit-tests a list of lightweight blocks instead of child views.
 * Subclasses add blocks and place them in setMeasuredDimension(int); onDraw paints only blocks
 * touching the clip, and the touch listener tracks one pressed block, highlighting it while the
 * finger stays inside and calling its onClick on release.
 */
package torsavik.transit.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupWidget extends View implements View.OnTouchListener {
    public static abstract class Block {
        private boolean isInside(float xx, float yy) {
            // Edges are inclusive, so a point on the shared border of two neighbours matches both
            // and the first in list order wins.
            return xx >= x && xx <= x + width && yy >= y && yy <= y + height;
        }

        protected abstract void draw(Canvas canvas, int x, int y, int dx, int dy);
        protected boolean isClickable() { return true; }
        protected abstract void onClick();

        public void setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        private int x, y, width, height;
    }

    @SuppressLint("ClickableViewAccessibility")
    public GroupWidget(Context context) {
        super(context);
        // The press highlight is black at a low alpha.
        paint.setColor(0x20000000);
        blocks = new ArrayList<>();
        setOnTouchListener(this);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void repaint(Block block) {
        invalidate(block.x, block.y, block.x + block.width, block.y + block.height);
    }

    public void add(Block block) { blocks.add(block); }
    public void clear() { blocks.clear(); }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(clip);
        for (Block block : blocks) {
            // Skips blocks entirely outside the dirty region, so repainting one block redraws only
            // that block.
            if (clip != null && (clip.right < block.x || clip.bottom < block.y
                || clip.left >= block.x + block.width || clip.top >= block.y + block.height)) {
                continue;
            }
            if (inside && block == selected)
                canvas.drawRect(block.x, block.y, block.x + block.width, block.y + block.height, paint);
            block.draw(canvas, block.x, block.y, block.width, block.height);
        }
    }

    protected abstract void setMeasuredDimension(int w);

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // An unchanged width keeps the measured height and skips the subclass layout; refresh()
        // zeroes the measured size so the next pass always differs and re-lays the blocks.
        if (w == getMeasuredWidth()) {
            setMeasuredDimension(w, getMeasuredHeight());
        } else {
            setMeasuredDimension(w);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Picks the first clickable block under the finger; a press on empty space leaves
            // nothing selected, so the later move and up events are ignored.
            float x = event.getX(), y = event.getY();
            selected = null;
            for (Block block : blocks) {
                if (block.isClickable() && block.isInside(x, y)) {
                    selected = block;
                    inside = true;
                    repaint(selected);
                    break;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE && selected != null) {
            // Repaints only when the finger crosses the block's edge.
            boolean b = selected.isInside(event.getX(), event.getY());
            if (inside != b) {
                inside = b;
                repaint(selected);
            }
        } else if (action == MotionEvent.ACTION_UP && selected != null && inside) {
            playSoundEffect(SoundEffectConstants.CLICK);
            // Cleared before onClick, so the highlight is gone even if onClick changes the blocks;
            // selected is kept until the next press.
            inside = false;
            repaint(selected);
            selected.onClick();
        } else if (action == MotionEvent.ACTION_CANCEL && selected != null && inside) {
            repaint(selected);
            inside = false;
            selected = null;
        }
        // Every event is consumed, so this view receives the whole gesture.
        return true;
    }

    protected void refresh() {
        setMeasuredDimension(0, 0);
        invalidate();
        requestLayout();
    }

    protected List<Block> blocks;

    private boolean inside = false;
    private Block selected;    // == null or inside == false if not selected

    private final Rect clip = new Rect();
    private final Paint paint = new Paint();
}
