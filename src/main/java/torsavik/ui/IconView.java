/*
 * Draws one cached icon path centered in a fixed square, filling the square with the press color
 * while pressed. The icon is built at 24 scaled units and the view measures 48, so the icon spans
 * half the view.
 */
package torsavik.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

public class IconView extends View {
  
  /**
   * Shared by all instances; its color is set again on each draw.
   */
  private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Icon icon;
  
  @SuppressLint("NewApi")
  public IconView(Context context, int icon, int hint, OnClickListener listener) {
    this(context, icon, listener);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      setTooltipText(getResources().getText(hint));
    }
  }
  
  public IconView(Context context, int icon, OnClickListener listener) {
    super(context);
    if (listener != null) {
      setOnClickListener(listener);
    }
    this.icon = Icon.get(context, icon, Style.get().scale(24));
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }
  
  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    invalidate();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    if (isPressed()) {
      canvas.drawColor(Style.press);
    }
    float x = getWidth() / 2f;
    float y = getHeight() / 2f;
    paint.setColor(Style.fg);
    // The icon path is centered on the origin, so translating to the view's center centers it.
    canvas.translate(x, y);
    canvas.drawPath(icon, paint);
    canvas.translate(-x, -y);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Ignores the parent's constraints.
    int size = Style.get().scale(48);
    setMeasuredDimension(size, size);
  }
  
  public void setIcon(int icon) {
    this.icon = Icon.get(getContext(), icon, Style.get().scale(24));
    invalidate();
  }
  
  public void setVisible(boolean visible) {
    setVisibility(visible ? VISIBLE : GONE);
  }
}
