/*
 * Draws a thin horizontal line inset by g on each side, at least one pixel high.
 */
package torsavik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class Separator extends View {
  
  private static transient Paint line;
  
  public Separator(Context context) {
    super(context);
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    // Built once for all separators, so its color is fg at alpha 32 as fg stood at the first draw.
    if (line == null) {
      line = new Paint();
      line.setColor(Style.getTransparent(Style.fg, 32));
    }
    int margin = Style.g;
    canvas.drawRect(margin, 0, getWidth() - margin, getHeight(), line);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.max(1, Style.get().scale(1)));
  }
}
