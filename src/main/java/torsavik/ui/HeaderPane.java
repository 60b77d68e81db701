/*
 * Horizontal header bar that is full width, 56 scaled units tall and vertically centered. It adds
 * the given views in order and skips nulls, so callers can pass optional icons. createProgressBar
 * returns a hidden, indeterminate, square spinner sized to sit in the bar, which callers show
 * while work is running.
 */
package torsavik.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class HeaderPane extends LinearLayout {
    
    public HeaderPane(final Context context, final View... views) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Style.get().scale(56)));
        for (final View view : views) {
            if (view != null) {
                addView(view);
            }
        }
    }
    
    public static ProgressBar createProgressBar(Context context) {
        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        final int size = Style.get().scale(48);
        final int padding = Style.g;
        progressBar.setLayoutParams(new LayoutParams(size, size));
        progressBar.setPadding(padding, padding, padding, padding);
        progressBar.setVisibility(GONE);
        return progressBar;
    }
    
}
