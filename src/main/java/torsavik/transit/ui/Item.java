/*
 * An Item holds the content and behaviour of one row, and Widget is the single View class that
 * shows any Item, handing drawing, height, clicks and long clicks to it. getView either creates a
 * Widget or rebinds a recycled one, so list adapters can reuse views across item types.
 */
package torsavik.transit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import torsavik.ui.Style;

public class Item {
    public static class Widget extends View implements View.OnClickListener, View.OnLongClickListener {
        private Widget(Context context) {
            super(context);
            setOnClickListener(this);
            setOnLongClickListener(this);
        }

        /**
         * Copies the item's clickable flags onto the view; refresh() calls it again after the item
         * changes them.
         */
        private void setItem(Item item) {
            this.item = item;
            setClickable(item.isClickable());
            setLongClickable(item.isLongClickable());
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            // Redraws on press-state changes so onDraw can add or drop the translucent press tint.
            invalidate();
        }

        public Item getItem() { return item; }

        @Override
        public void onClick(View view) { item.onClick(this); }

        @Override
        protected void onDraw(Canvas canvas) {
            if (isPressed() && item.isClickable()) {
                canvas.drawColor(Style.getTransparent(Style.fg, 32));
            }
            item.draw(this, Painter.get(this, canvas));
        }

        public boolean onLongClick(View view) {
            item.onLongClick(this);
            return true;
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec);
            setMeasuredDimension(w, item.getHeight(w));
        }

        public void refresh() {
            invalidate();
            setItem(item);
            requestLayout();
        }

        private Item item;
    }

    public static void clearCache() { cached_height = 0; }

    protected void draw(View view, Painter painter) {}

    public Widget getView(Context context) { return getView(context, null); }

    public Widget getView(Context context, View old_view) {
        // A recycled view must be a Widget or the cast throws; a recycled one is invalidated and
        // re-measured for its new item.
        Widget view = (Widget)old_view;
        if (view == null) {
            view = new Widget(context);
        } else {
            view.invalidate();
            view.requestLayout();
        }
        CharSequence description = getContentDescription();
        view.setContentDescription(description);
        view.setImportantForAccessibility(description != null ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
            : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        view.setItem(this);
        // init() runs after the item is bound to the view.
        init();
        return view;
    }

    protected CharSequence getContentDescription() { return null; }

    protected int getHeight(int width) {
        // The default height is measured once for font size 16 and then served from a static
        // shared by every Item subclass that does not override this; clearCache() makes the next
        // call measure again.
        int height = cached_height;
        if (height == 0) cached_height = height = measureHeight(16);
        return height;
    }

    protected void init() {}

    protected boolean isClickable() { return true; }
    protected boolean isLongClickable() { return false; }

    protected int measureHeight(int... font_sizes) { return Painter.get().measureHeight(font_sizes); }

    protected int measureRichHeight(int width, CharSequence text, boolean small) {
        return Painter.get().measureRichHeight(width, text, small);
    }

    protected void onClick(View view) {}

    public static <T extends Item> T getItem(View view, Class<T> type) {
        // Matches the exact class only, so an instance of a subclass of type gives null.
        return view instanceof Widget && ((Widget)view).item.getClass() == type
                ? type.cast(((Widget)view).item) : null;
    }

    protected void onLongClick(View view) {}

    private static int cached_height;   // propagates to derived classes
}
