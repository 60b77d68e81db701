/*
 * A ListView that serves as its own adapter for a list whose entries are either ready-made Views
 * or Items that build their own row view. setContent swaps the list and invalidates observers so
 * the rows rebuild, and no row is ever enabled for selection or clicks.
 */
package torsavik.transit.ui;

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

import torsavik.ui.Style;

public class ItemList extends ListView implements ListAdapter
{
    private final DataSetObservable observable;
    private List<?> values;

    public ItemList(final Context context) {
		super(context);
		observable = new DataSetObservable();
		setDividerHeight(0);
		setCacheColorHint(Color.TRANSPARENT);
		setVerticalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setAdapter(this);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
	}

	@Override
    public boolean areAllItemsEnabled() {
		return false;
	}

    @Override
	public View getView(int position, final View view, final ViewGroup group) {
		return getView(view, getItem(position));
	}

	public View getView(final View view, final Object object) {
        // Entries that are Views are returned as they are, ignoring the recycled view; any other
        // entry is cast to Item, so an entry of another type throws ClassCastException.
        return object instanceof View ? (View) object : ((Item) object).getView(getContext(), view);
	}

	@Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int count = getChildCount();
        if (count != 0) {
            // The two flags tell Style whether content lies above the top edge and below the
            // bottom edge, so shading shows only where more rows can scroll in.
            Style.get().shade(this, canvas, getFirstVisiblePosition() != 0 || getChildAt(0).getTop() < 0, getLastVisiblePosition() != getCount() - 1 || getChildAt(count - 1).getBottom() > getHeight(), 0);
        }
	}

	@Override
    public int getCount() {
		return values != null ? values.size() : 0;
	}

	@Override
    public Object getItem(final int position) {
		return values.get(position);
	}

	@Override
    public long getItemId(final int position) {
		return position;
	}

	@Override
    public int getItemViewType(final int position) {
		// Separate view types stop a recycled raw View from being handed to Item.getView.
		return getItem(position) instanceof View ? 1 : 0;
	}

    @Override
    public int getViewTypeCount() {
		return 2;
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
    public boolean isEnabled(final int position) {
		return false;
	}

	@Override
    public void registerDataSetObserver(final DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void setContent(final List<?> values) {
		this.values = values;
		// Invalidated makes the ListView drop its current rows rather than reuse them for the new
		// list.
		observable.notifyInvalidated();
	}

	@Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
