/*
 * An edit field that reports every content change to the given listener, passing itself as the
 * view, and that takes focus and shows the keyboard when its posted run() executes after
 * construction; clear() empties it and shows the keyboard again.
 */
package torsavik.transit.ui;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import torsavik.ui.EditWidget;

public class FindField extends EditWidget implements Runnable {
    public FindField(Context context, int message_id, OnClickListener listener) {
        super(context, message_id);
        this.listener = listener;
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        post(this);
    }

    public void clear() {
        setText(null);
        showSoftInput();
    }

    @Override
    protected void onContentChanged(String text) { listener.onClick(this); }

    @Override
    public void run() {
        requestFocus();
        showSoftInput();
    }

    private View.OnClickListener listener;
}
