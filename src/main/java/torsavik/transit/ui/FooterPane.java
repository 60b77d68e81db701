/*
 * A horizontal bar of buttons sharing the width, each drawn as a centered icon above a 12-sized
 * caption, with every tap sent to the one shared click listener.
 */
package torsavik.transit.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FooterPane extends ViewGroup {
    public FooterPane(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
    }

    public View add(int icon, int string) {
        ButtonItem item = new ButtonItem(icon, string);
        final View view = item.getView(getContext());
        addView(view);
        return view;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = getChildCount();
        int width = r - l;
        int x1 = 0, y1 = 0, height = b - t;
        for (int i = 0; i < n; i++) {
            // Each child gets the remaining width divided by the children left, so the remainder
            // lands on the last ones: width 100 with three children gives 33, 33 and 34, filling
            // the width exactly.
            int x2 = width / (n - i);
            width -= x2;
            View view = getChildAt(i);
            view.layout(x1, y1, x1 + x2, y1 + height);
            x1 += x2;
        }
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Takes the full offered width and a height fitting one 16-sized line and one 12-sized
        // line.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), Painter.get().measureHeight(
                16, 12));
    }

    private class ButtonItem extends Item {
        private ButtonItem(int icon, int string) {
            iconId = icon;
            text = getResources().getString(string);
        }

        @Override
        protected void draw(View view, Painter painter) {
            painter.drawCenterIcon(iconId);
            painter.newLine();
            painter.drawCenter(text, 12);
        }

        @Override
        protected CharSequence getContentDescription() { return text; }

        @Override
        protected void onClick(View view) { listener.onClick(view); }

        private int iconId;
        private String text;
    }

    private View.OnClickListener listener;
}
