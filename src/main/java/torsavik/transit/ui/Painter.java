/*
 * Lays out and paints rows of text, icons and route diagrams onto a Canvas through one shared
 * instance, which the constructor stores and get(view, canvas) resets for each draw. A cursor
 * (cursorX, cursorY) marks the top-left of the next item, and remainingWidth is the space left on
 * the current row. maxAscent and maxDescent hold the tallest text met on that row. Left-aligned
 * items advance the cursor, while right- and centre-aligned items only shrink remainingWidth.
 * newLine moves down by the row's tallest extent plus gap, and setBounds limits later drawing to a
 * padded sub-rectangle. The constructor must run before either get, and init or setBounds must run
 * before any drawing call.
 */
package torsavik.transit.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import torsavik.ui.Icon;
import torsavik.ui.Style;

@SuppressLint("NewApi")
public class Painter {
	private static Painter painter;

    public static Painter get() { return painter; }

	public static Painter get(View view, Canvas canvas) {
		painter.init(canvas, view.getWidth(), view.getHeight());
		return painter;
	}

	public Painter(Context context, boolean forced) {
		this.context = context;
		painter = this;
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		setSize(16);
		padding = Style.g;
		space = paint.measureText(" ");
		// Icons are square and as tall as one line of size-16 text.
		iconSize = ascent + descent;
		gap = Style.get().scale(4);
		brush = new Paint(Paint.ANTI_ALIAS_FLAG);
		brush.setStyle(Paint.Style.STROKE);
		// The node circles and connector lines are drawn with this brush, so their stroke is half
		// the gap.
		brush.setStrokeWidth(gap / 2);
	}

	public boolean drawIcon(int icon) { return drawIcon(icon, 0, 'L'); }
	public boolean drawIcon(int icon, int color) { return drawIcon(icon, color, 'L'); }

	public boolean drawRightIcon(int icon) { return drawIcon(icon, 0, 'R'); }
	public boolean drawRightIcon(int icon, int color) { return drawIcon(icon, color, 'R'); }

	private boolean drawIcon(int icon, int color, char align) {
		// Draws nothing unless a whole icon fits; the false result tells the caller the row is
		// full.
		if (remainingWidth < iconSize) return false;
		// Counts size-16 metrics toward the row, so the next newLine clears the icon even on a row
		// with no text.
		setSize(16);
		// x and y are the icon's centre, and the canvas is shifted there for the path and then
		// shifted back. With remainingWidth 100, iconSize 20 and 'R', x = cursorX + 10 + 80, so
		// the icon ends flush with the right edge.
		float x = cursorX + (iconSize / 2);
		if (align == 'R') {
			x += remainingWidth - iconSize;
		} else if (align == 'C') {
			x += (remainingWidth - iconSize) / 2;
		}
        float y = cursorY + (iconSize / 2);
        setColor(color == 0 ? Style.fg : color);
		canvas.translate(x, y);
        canvas.drawPath(Icon.get(context, icon, iconSize), paint);
		canvas.translate(-x, -y);
		// Only left-aligned icons move the cursor, but every alignment uses up its width so that
		// later items avoid it.
		if (align == 'L') cursorX += iconSize + space;
		remainingWidth -= iconSize + space;
		return remainingWidth > space;
	}

	public boolean drawCenter(String text, int size) {
		return drawText(text, 0, size, false, 0, 'C');
	}

	public boolean drawCenterIcon(int icon) {
		return drawIcon(icon, 0, 'C');
	}

	public void drawDots() {
		setSize(16);
		setBold(false);
		// Fits as many " . " groups as remainingWidth holds; for example, 90 px left at 12 px per
		// group gives 7 groups.
		int count = (int)(remainingWidth / paint.measureText(" . "));
		if (count == 0) return;
		StringBuffer buffer = new StringBuffer();
		for (; count > 0; count--) buffer.append(" . ");
		drawText(buffer.toString(), 0, 16, false,
				Style.getTransparent(Style.fg, 96), 'C');
	}

	public void drawLine(int color, float x1, float y1, float x2, float y2) {
		// The colour value 1 means the foreground at reduced alpha rather than a literal colour.
		setBrushColor(color == 1 ? Style.getTransparent(Style.fg, 96) : color);
		canvas.drawLine(x1, y1, x2, y2, brush);
	}

	public void drawNode(int line1, int node, int line2) {
		float y = height / 2.0f;
		float x = cursorX + (2 * gap);
		if (line1 != 0) drawLine(line1, x, 0, x, y - gap);
		if (line2 != 0) drawLine(line2, x, y + gap, x, height);
		drawOval(node, x, y);
		// Consumes 4*gap plus a space, which is one space more than getNodeWidth reports.
		float offset = space + (4 * gap);
		cursorX += offset;
		remainingWidth -= offset;
	}

	public void drawOval(int color, float cx, float cy) {
		setBrushColor(color == 1 ? Style.getTransparent(Style.fg, 96) : color);
		rect.set(cx - gap, cy - gap, cx + gap, cy + gap);
		canvas.drawOval(rect, brush);
	}

	public boolean drawText(String text) { return drawText(text, false); }
	public boolean drawText(String text, int size) { return drawText(text, size, false); }
	public boolean drawText(String text, int size, boolean bold) { return drawText(text, size, bold, 0); }
	public boolean drawText(String text, int size, boolean bold, int color) {
		return drawText(text, 0, size, bold, color, 'L');
	}
	public boolean drawText(String text, boolean bold) { return drawText(text, bold, 0); }
	public boolean drawText(String text, boolean bold, int color) { return drawText(text, 16, bold, color); }

	public boolean drawRight(String text) { return drawRight(text, 16, false, 0); }
	public boolean drawRight(String text, boolean bold) { return drawRight(text, 16, bold, 0); }
	public boolean drawRight(String text, int size, boolean bold) { return drawRight(text, size, bold, 0); }

	private boolean drawRight(String text, int size, boolean bold, int color) {
		return drawText(text, 0, size, bold, color, 'R');
	}

    public void drawRichText(CharSequence text, boolean bold) {
        if (text == null) return;
        newLine();
        setSize(16);
        setBold(bold);
        setColor(Style.fg);
        StaticLayout layout = new StaticLayout(text, paint, (int)remainingWidth,
                                               Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		canvas.translate(cursorX, cursorY);
        layout.draw(canvas);
		canvas.translate(-cursorX, -cursorY);
        // Subtracts the row metrics and gap that the next newLine adds back, so the net advance
        // equals the layout height.
        cursorY += layout.getHeight() - maxAscent - maxDescent - gap;
    }

	public int getHeight(int size) {
		setSize(size);
		// Returns one row of the given size plus padding above and below, rounded to the nearest
		// pixel. As a side effect, that size's metrics join the current row.
		return (int)(ascent + descent + padding * 2 + 0.5f);
	}

	public int getIconWidth() { return (int)(iconSize + 0.5f); }
	public float getLeft() { return cursorX; }
	public int getNodeWidth() { return (int)((4 * gap) + 0.5f); }

	public float getSpace() { return space; }

    public float getWidth(String text, int size, boolean bold) {
        setSize(size);
        setBold(bold);
        return paint.measureText(text);
    }

	public void init(Canvas canvas, int width, int height) {
		this.canvas = canvas;
		left = 0;
		cursorX = cursorY = padding;
		maxAscent = maxDescent = 0f;
		remainingWidth = width - (2 * padding);
		this.width = width;
		this.height = height;
	}

	public int measureHeight(int... sizes) {
		// Adds padding top and bottom, one gap between consecutive rows and each row's
		// ascent+descent; sizes 16 and 12 give 2*padding + gap + h16 + h12.
		float height = 2 * padding + (sizes.length - 1) * gap;
		for (int size : sizes) {
			setSize(size);
			height += ascent + descent;
		}
		return (int)(height + 0.5f);
	}

    /**
     * Sizes the text the way drawRichText lays it out on a full padded row, plus one gap.
     */
    protected int measureRichHeight(int width, CharSequence text, boolean bold) {
        if (text == null) return 0;
        setSize(16);
        setBold(bold);
        StaticLayout layout = new StaticLayout(text, paint, width - (2 * padding),
                                               Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
	    return layout.getHeight() + (int)gap;
    }

	public void newLine() {
		cursorX = left + padding;
		cursorY += maxAscent + maxDescent + gap;
		remainingWidth = width - (2 * padding);
		maxAscent = maxDescent = 0f;
	}

	/**
	 * Unlike newLine(), this stores the given width and starts at an absolute x with no padding;
	 * later newLine() calls reuse that width.
	 */
	public void newLine(int start, int width) {
		cursorY += maxAscent + maxDescent + gap;
		remainingWidth = this.width = width;
		cursorX = (float)start;
		maxAscent = maxDescent = 0f;
	}

	public void setBounds(int left, int top, int width, int height) {
		maxAscent = maxDescent = 0f;
		cursorX = (float)(this.left = left) + padding;
		remainingWidth = (this.width = width) - (2 * padding);
		cursorY = (float)top + padding;
		this.height = height;
	}

	public void setLeft(float left) {
		// Moves the cursor to absolute x left; the remaining width shrinks by the same amount, or
		// grows if left lies behind the cursor.
		float inset = left - cursorX;
		cursorX += inset;
		remainingWidth -= inset;
	}

	public boolean drawText(String text, float width, int size, boolean bold, int color, char align) {
		// A null text draws nothing and reports the row as still open.
		if (text == null) return true;
		setSize(size);
		setBold(bold);
		float w = paint.measureText(text);
		if (w > remainingWidth) {
			text = TextUtils
					.ellipsize(text, paint, remainingWidth, TextUtils.TruncateAt.END)
					.toString();
			w = paint.measureText(text);
		}
		// A non-zero width right-aligns the text inside a field of that width; with width 50 and
		// text 30 wide, the cursor first moves 20.
		if (width != 0) {
			cursorX += width - w;
			remainingWidth -= width - w;
		}
        setColor(color == 0 ? Style.fg : color);
		if (align == 'R') {
			// The baseline is the row top plus the largest ascent so far, so text of mixed sizes
			// shares one baseline only if the tallest is drawn first.
			canvas.drawText(text, cursorX + remainingWidth - w, cursorY + maxAscent, paint);
		} else if (align == 'C') {
			canvas.drawText(text, cursorX + (remainingWidth - w) / 2, cursorY + maxAscent, paint);
		} else {
			canvas.drawText(text, cursorX, cursorY + maxAscent, paint);
			cursorX += w + space;
		}
		// Right- and centre-aligned text also consumes its width plus a space. The result is true
		// while more than a space remains.
		remainingWidth -= w + space;
		return remainingWidth > space;
	}

	public void drawText(String text, String smallText, float left, float y,
                         float width, float height, int size, boolean bold, int color) {
		setSize(size);
		setBold(bold);
        setColor(color);
		float w = paint.measureText(text);
		if (w > width) {
			text = TextUtils
					.ellipsize(text, paint, width, TextUtils.TruncateAt.END)
					.toString();
			w = paint.measureText(text);
		}
		// This offset centres the glyph box vertically in the box: height 40, ascent 15 and
		// descent 5 give 25, leaving 10 above and 10 below.
		float offset = (height + ascent - descent) / 2;
		canvas.drawText(text, left + (width - w) / 2, y + offset, paint);
		if (smallText != null) {
			// the small text goes below the baseline of the main text
			y += offset + descent;
			// Half-size text, centred horizontally, with its top at that line.
			setSize(size / 2);
			w = paint.measureText(smallText);
			canvas.drawText(smallText, left + (width - w) / 2, y + ascent, paint);
		}
	}

	private void setBold(boolean bold) {
		// Skipped when unchanged, which spares a typeface change on the paint; setBrushColor and
		// setColor cache the same way.
		if (this.bold == bold) return;
		this.bold = bold;
		paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	private void setBrushColor(int color) {
		if (brushColor == color) return;
		brush.setColor(brushColor = color);
	}

	private void setColor(int color) {
		if (this.color == color) return;
		paint.setColor(this.color = color);
	}

	private void setSize(int size) {
		if (this.size != size) {
			paint.setTextSize(Style.get().scale((float) size));
			ascent = -paint.ascent();
			descent = paint.descent();
			this.size = size;
		}
		// Runs even when the size is unchanged, so every text, icon or measurement at this size
		// counts toward the current row's height.
		maxAscent = Math.max(maxAscent, ascent);
		maxDescent = Math.max(maxDescent, descent);
	}

	private final Context context;
	private final int padding;
	private final float space, iconSize, gap;
	/**
	 * left and width are the area origin and width that newLine uses to reset the row; height is
	 * the area height that drawNode spans.
	 */
	private int brushColor, color, size, left, width, height;
	private boolean bold;
	/**
	 * maxAscent and maxDescent reset to zero at each newLine, init and setBounds.
	 */
	private float cursorX, cursorY, maxAscent, maxDescent, remainingWidth;
	private final RectF rect = new RectF();
	private Canvas canvas;
	private final TextPaint paint;
	private final Paint brush;
	private transient float ascent, descent;
}
