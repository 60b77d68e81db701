/*
 * Scrolling list that acts as its own adapter over a held list of values. Subclasses only build
 * rows through getView(view, item). remove and setContent change the data and notify registered
 * observers so the list refreshes. draw adds edge shading through Style when more rows lie beyond
 * the top or bottom.
 */
package torsavik.ui;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

public abstract class ListWidget<E> extends ListView implements ListAdapter {
  
  private final DataSetObservable observable = new DataSetObservable();
  /**
   * Held by reference, not copied; null counts as empty.
   */
  private List<E> values;
  
  public ListWidget(Context context) {
    super(context);
    setDividerHeight(0);
    setCacheColorHint(Color.TRANSPARENT);
    setVerticalScrollBarEnabled(false);
    setOverScrollMode(OVER_SCROLL_NEVER);
    setAdapter(this);
    setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
  }
  
  public ListWidget(Context context, List<E> values) {
    this(context);
    this.values = values;
  }
  
  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }
  
  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int length = getChildCount();
    if (length != 0) {
      // Top shade when something is hidden above: the first visible position isn't 0 or the first
      // child starts above the top; the bottom shade likewise checks the last item and a child
      // reaching below the height.
      Style.get().shade(this, canvas, getFirstVisiblePosition() != 0 || getChildAt(0).getTop() < 0 , getLastVisiblePosition() != getCount() - 1 || getChildAt(length - 1).getBottom() > getHeight(), 0);
    }
  }
  
  @Override
  public int getCount() {
    return values != null ? values.size() : 0;
  }
  
  @Override
  public E getItem(int position) {
    return values.get(position);
  }
  
  @Override
  public long getItemId(int position) {
    return position;
  }
  
  @Override
  public int getItemViewType(int position) {
    return 0;
  }
  
  @Override
  public View getView(int position, View view, ViewGroup parent) {
    return getView(view, getItem(position));
  }
  /**
   * Receives the recycled row, which may be null, and the item; returns the row to show.
   */
  public abstract View getView(View view, final E item);
  
  @Override
  public int getViewTypeCount() {
    return 1;
  }
  
  @Override
  public boolean hasStableIds() {
    return true;
  }
  
  @Override
  public boolean isEmpty() {
    return getCount() == 0;
  }
  
  @Override
  public boolean isEnabled(int position) {
    // No row is enabled, so the list doesn't treat rows as clickable or selectable.
    return false;
  }
  
  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    observable.registerObserver(observer);
  }
  
  public void remove(E value) {
    // Needs a non-null, modifiable list; only the first equal element is removed.
    values.remove(value);
    observable.notifyChanged();
  }
  
  public void setContent(List<E> values) {
    this.values = values;
    observable.notifyInvalidated();
  }
  
  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    observable.unregisterObserver(observer);
  }
}
