/*
 * Builds styled text by appending pieces and then applying spans to the piece just appended. The
 * field from records where the latest non-null piece starts, and most setters span from there to
 * the current end, so call order matters: add a piece first, then style it. Icons and images are a
 * one-character placeholder that a span draws over. setMargin, setTransparent and setSmall(int)
 * instead take an explicit start.
 */
package torsavik.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import java.util.Locale;

public class Text extends SpannableStringBuilder {

	/**
	 * Start index of the most recent non-null piece; a null piece leaves it unchanged, so a
	 * following setter styles the previous piece.
	 */
	private int from;

	public Text addIcon(Context context, int icon) {
		return addIcon(context, icon, 0);
	}

	public Text addText(Context context, int text) {
		return addText(context.getResources().getText(text));
	}

	public Text addUpperCase(Context context, int text) {
		return addUpperCase(context.getResources().getText(text).toString());
	}

	public Text setSmall() {
		return setSmall(from);
	}

	/**
	 * The placeholder "*" gives the span exactly one character to cover from from to length();
	 * IconSpan then draws in its place.
	 */
	public Text addIcon(Context context, int icon, int color) {
		addText("*");
		setSpan(new IconSpan(context, icon, color), from, length(), 0);
		return this;
	}

	public Text addText(CharSequence text) {
		// Null is ignored without moving from, so chained calls stay valid.
		if (text != null) {
			from = length();
			append(text);
		}
		return this;
	}

	/**
	 * Upper-casing uses the device's default locale, so results can differ between locales.
	 */
	public Text addUpperCase(String text) {
		return addText(text != null ? text.toUpperCase(Locale.getDefault()) : null);
	}

	/**
	 * 0.8125 turns 16 sp text into 13 sp, the same size TextWidget.setSmall uses.
	 */
	public Text setSmall(int f) {
		setSpan(new RelativeSizeSpan(0.8125f), f, length(), 0);
		return this;
	}

	public Text addImage(Context context, Bitmap bitmap) {
		addText("*");
		setSpan(new ImageSpan(context, bitmap), from, length(), 0);
		return this;
	}

	public Text addSpace() {
		// Appends an em quad, a wide space character, as its own piece.
		return addText("\u2001");
	}

	public Text newLine() {
		// An empty builder gets no newline, so text never starts with a blank line.
		return (length() == 0) ? this : addText("\n");
	}

	public Text setBackground(int color) {
		setSpan(new BackgroundColorSpan(color), from, length(), 0);
		return this;
	}

	public Text setBold() {
		setSpan(new StyleSpan(Typeface.BOLD), from, length(), 0);
		return this;
	}

	public Text setColor(int color) {
		setSpan(new ForegroundColorSpan(color), from, length(), 0);
		return this;
	}

	public Text setCondensed() {
		setSpan(new TypefaceSpan("sans-serif-condensed"), from, length(), 0);
		return this;
	}

	public Text setLarge() {
		// For example, 16 sp text becomes 20 sp.
		setSpan(new RelativeSizeSpan(1.25f), from, length(), 0);
		return this;
	}

	/**
	 * The parameter shadows the field, so the indent runs from the given start, not the last
	 * piece, to the current end.
	 */
	public void setMargin(int from, int gap) {
		setSpan(new LeadingMarginSpan.Standard(gap), from, length(), 0);
	}

	public void setTransparent(int from, int to) {
		// Spans an explicit range and leaves the field from untouched.
		setSpan(new ForegroundColorSpan(Style.getTransparent(Style.fg, 0xA0)), from, to, 0);
	}

	public Text setUnderline() {
		setSpan(new UnderlineSpan(), from, length(), 0);
		return this;
	}

	/**
	 * Replaces its character with an icon path of width Style.iconSize, drawn in a fixed colour
	 * when one is given.
	 */
	private static class IconSpan extends ReplacementSpan {

		private final Icon icon;
		private final int color;

		private IconSpan(Context context, int icon, int color) {
			this.icon = Icon.get(context, icon, Style.iconSize);
			this.color = color;
		}

		@Override
		public void draw(Canvas c, CharSequence text, int start, int end, float x, int t, int y, int b, Paint paint) {
			x += Style.iconSize / 2f;
			float cy = (t + b) / 2f;
			// A colour of 0 keeps the paint's current colour, the text colour.
			if (color != 0) {
				paint.setColor(color);
			}
			c.translate(x, cy);
			c.drawPath(icon, paint);
			c.translate(-x, -cy);
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			// Only the width is reported; fm is left alone, so the line height stays that of the
			// text.
			return Style.iconSize;
		}
	}
}
