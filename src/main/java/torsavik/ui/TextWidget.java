/*
 * Wraps TextView with defaults and chainable setters that return this for one-expression setup.
 * The widget reports a 0 by 0 size while its text is empty, so empty widgets take no room. When it
 * is pressed and has a click listener, it fills its background with a press colour before drawing
 * the text.
 */
package torsavik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextWidget extends TextView {

	public TextWidget setContent(int content) {
		return setContent(getResources().getText(content));
	}

	public TextWidget setContent(CharSequence content) {
		setText(content);
		return this;
	}

	public TextWidget(Context context) {
		super(context);
		setTextColor(Style.fg);
		setSize(16);
		// Adds a third of Style.g as extra space between lines, with a line height multiplier of
		// 1.
		setLineSpacing(Style.g / 3, 1f);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws on every press-state change so that onDraw can add or clear the press fill.
		invalidate();
	}

	public boolean isEmpty() {
		return getText().length() == 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The fill is drawn first, so the text appears on top of it; widgets without listeners
		// never show it.
		if (isPressed() && hasOnClickListeners()) {
			canvas.drawColor(Style.press);
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int w, int h) {
		// Padding is skipped too, so an empty widget disappears from the layout until text is set.
		if (getText().length() == 0) {
			setMeasuredDimension(0, 0);
		}
		else {
			super.onMeasure(w, h);
		}
	}

	/**
	 * Only works while the widget is attached to a ViewGroup parent.
	 */
	public void remove() {
		((ViewGroup) getParent()).removeView(this);
	}

	public TextWidget setBackground(int color) {
		setBackgroundColor(color);
		return this;
	}

	public TextWidget setBold() {
		setTypeface(Typeface.DEFAULT_BOLD);
		return this;
	}

	public TextWidget setCenter() {
		setGravity(Gravity.CENTER_HORIZONTAL);
		return this;
	}

	public TextWidget setColor(int color) {
		setTextColor(color);
		return this;
	}

	public TextWidget setEllipsize() {
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.END);
		return this;
	}

	public TextWidget setFill() {
		// These params fit a LinearLayout parent: full width, content height and weight 1 to take
		// up spare space.
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return this;
	}

	public TextWidget setLink(int color) {
		// LinkMovementMethod makes link spans in the text respond to taps.
		setMovementMethod(LinkMovementMethod.getInstance());
		setLinkTextColor(color);
		return this;
	}

	public TextWidget setListener(OnClickListener listener) {
		setOnClickListener(listener);
		return this;
	}

	/**
	 * Despite its name, this sets inner padding, not layout margins.
	 */
	public TextWidget setMargin(int l, int t, int r, int b) {
		setPadding(l, t, r, b);
		return this;
	}

	public TextWidget setPadding() {
		setPadding(Style.g, Style.g, Style.g, Style.g);
		return this;
	}

	public TextWidget setPlain() {
		setTypeface(Typeface.DEFAULT);
		return this;
	}

	public TextWidget setRight() {
		setGravity(Gravity.RIGHT);
		return this;
	}

	public TextWidget setSize(int size) {
		// The size goes through Style's scaleFont before reaching TextView.
		setTextSize(Style.get().scaleFont(size));
		return this;
	}

	public TextWidget setSmall() {
		setSize(13);
		return this;
	}

	public void setVisible(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden widget takes no layout space.
		setVisibility(visible ? VISIBLE : GONE);
	}
}
