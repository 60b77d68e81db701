/*
 * Swipeable pager over a list of page views with an optional tab header. add appends a page, and
 * also a header title when given a resource id; the anonymous adapter reads pages from that list.
 * Page selection goes to the Listener and recolors the titles, while scroll progress from
 * onPageScrolled moves the header's underline. With no titles the header instead draws a thin
 * sliding mark, once setTabColor has given it a paint.
 */
package torsavik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class PagerWidget extends ViewPager {
  
  public static interface Listener {
    public void onPageSelected(int position);
  }
  
  /**
   * Tab row whose title widgets are in the same order as the pages.
   */
  private class Header extends LinearLayout implements OnClickListener {
    
    private int color, position;
    private Paint paint;
    private float offset;
    
    private Header(Context context) {
      super(context);
    }
    
    private void add(int title) {
      // The first title takes the tab color set so far, so setTabColor must run before the first
      // add for it to show; later titles start in the foreground color.
      TextWidget widget = new TextWidget(getContext()).setContent(getResources().getString(title)).setBold().setColor(getChildCount() == 0 ? color : Style.fg).setListener(this);
      widget.setMargin(Style.g, Style.g, Style.g, Style.g);
      widget.setGravity(Gravity.CENTER_VERTICAL);
      widget.setSingleLine();
      widget.setEllipsize(TextUtils.TruncateAt.END);
      addView(widget, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
    
    private void select(int position) {
      for (int i = getChildCount() - 1; i >= 0; i--) {
        ((TextWidget)getChildAt(i)).setColor(i == position ? color : Style.fg);
      }
    }
    
    private void setColor(int color) {
      this.color = color;
      paint = new Paint();
      paint.setColor(color);
      // Without this a LinearLayout skips its own draw pass and the overridden draw would paint
      // nothing.
      setWillNotDraw(false);
    }
    
    private void setOffset(int position, float offset) {
      this.position = position;
      this.offset = offset;
      invalidate();
    }
    
    @Override
    public void draw(Canvas canvas) {
      super.draw(canvas);
      // No titles: a mark of width width/count slides across; with width 300 and 3 pages the mark
      // is 100 wide, and page 1 at offset 0 puts it at 1*200/2 = 100. Translating by scrollX keeps
      // it in view coordinates.
      if (paint != null && getChildCount() == 0) {
        int count = getPageCount();
        int width = getWidth();
        int height = getHeight();
        int markWidth = width / Math.max(1, count);
        int x = (int)((position + offset) * (width - markWidth) / (count - 1));
        int scrollX = getScrollX();
        canvas.translate(scrollX, 0);
        canvas.drawRect(x, height - Style.g / 4, x + markWidth, height, paint);
        canvas.translate(-scrollX, 0);
      } else if (paint != null) {
        View view = getChildAt(position);
        float x = view.getLeft();
        float width = view.getRight() - x;
        int height = getHeight();
        // Mid-swipe the underline shifts by the current tab's width times offset and its width
        // moves toward the next tab's: widths 100 and 140 at offset 0.5 give x = left + 50 and
        // width 120.
        if (offset != 0) {
          x += width * offset;
          width += ((getChildAt(position + 1).getWidth() - width) * offset);
        }
        canvas.drawRect(x, height - Style.g / 4, x + width, height, paint);
      }
    }
    
    @Override
    public void onClick(View view) {
      // Tapping a title smoothly scrolls to the page with the same index.
      for (int i = getChildCount() - 1; i >= 0; i--) {
        if (view == getChildAt(i)) {
          setCurrentItem(i, true);
          break;
        }
      }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      if (getChildCount() == 0) {
        // Without titles the header is only the mark's height, g/4.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Style.g / 4);
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
  }
  
  private Header header;
  private final Listener listener;
  private List<View> views;
  
  public void add(int resid, View view) {
    getHeader().add(resid);
    add(view);
  }
  
  public void add(View view) {
    if (views == null) {
      views = new ArrayList<View>();
    }
    views.add(view);
    // The adapter's count reads the list live, so it must be told the count changed.
    getAdapter().notifyDataSetChanged();
  }
  
  public PagerWidget(Context context, Listener listener) {
    super(context);
    this.listener = listener;
    setOffscreenPageLimit(0);
    setAdapter(new PagerAdapter() {
      @Override
      public void destroyItem(ViewGroup parent, int position, Object object) {
        parent.removeView((View)object);
      }
      @Override
      public int getCount() {
        return getPageCount();
      }
      @Override
      public Object instantiateItem(ViewGroup parent, int position) {
        View view = getPageView(position);
        parent.addView(view);
        return view;
      }
      @Override
      public boolean isViewFromObject(View view, Object object) {
        return view == object;
      }
    });
    addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {}
      @Override
      public void onPageScrolled(int position, float offset, int offsetPixels) {}
      @Override
      public void onPageSelected(int position) {
        select(position);
      }
    });
  }
  
  private void select(int position) {
    if (listener != null) {
      listener.onPageSelected(position);
    }
    if (header != null) {
      header.select(position);
    }
  }
  
  protected void fixMeasure(int width, int height) {
    // Measures the current page with the given specs and adopts its size, so the pager takes the
    // shown page's size.
    View view = getPageView(getCurrentItem());
    view.measure(width, height);
    setMeasuredDimension(view.getMeasuredWidth(), view.getMeasuredHeight());
  }
  
  public Header getHeader() {
    if (header == null) {
      // Created on first use; this class never adds it to a view hierarchy.
      header = new Header(getContext());
    }
    return header;
  }
  
  public int getPageCount() {
    return views != null ? views.size() : 0;
  }
  
  public View getPageView(int position) {
    return views.get(position);
  }
  
  @Override
  protected void onPageScrolled(int position, float offset, int offsetPixels) {
    super.onPageScrolled(position, offset, offsetPixels);
    if (header != null) {
      header.setOffset(position, offset);
    }
  }
  
  public void setCurrentItem() {
    // Jumps to the last page.
    setCurrentItem(getPageCount() - 1);
  }
  
  public void setTabColor(int color) {
    getHeader().setColor(color);
  }
}
