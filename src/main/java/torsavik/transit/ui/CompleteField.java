/*
 * An auto-complete text field whose drop-down entries come from the subclass's search() and are
 * rendered by getItemView. The inner adapter is both list adapter and Filter: the framework
 * filters typed text through performFiltering, publishResults stores the list in items and
 * notifies the drop-down, a tap on an entry goes to onSelected and an editor action goes to
 * onSearch.
 */
package torsavik.transit.ui;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

import torsavik.ui.EditWidget;
import torsavik.ui.Style;

// Text field that suggests the results of search() while typing.
public abstract class CompleteField<E>
        extends AutoCompleteTextView
        implements TextView.OnEditorActionListener, AdapterView.OnItemClickListener, Runnable {
    /**
     * Reads and replaces the outer items field, which onItemClick also indexes by position, so the
     * drop-down and click handling see the same list.
     */
    private class CompleteAdapter extends Filter implements ListAdapter, Filterable {
        private final DataSetObservable observable = new DataSetObservable();

        @Override
        public boolean areAllItemsEnabled() { return true; }

        @Override
        public int getCount() { return items == null ? 0 : items.size(); }

        @Override
        public Filter getFilter() { return this; }

        @Override
        public Object getItem(int i) { return items.get(i); }

        @Override
        public long getItemId(int i) { return i; }

        @Override
        public int getItemViewType(int i) { return 0; }

        @Override
        public View getView(int i, View view, ViewGroup parent) { return getItemView(view, items.get(i)); }

        @Override
        public int getViewTypeCount() { return 1; }

        @Override
        public boolean hasStableIds() { return true; }

        @Override
        public boolean isEmpty() { return items == null || items.isEmpty(); }

        @Override
        public boolean isEnabled(int i) { return true; }

        @Override
        protected FilterResults performFiltering(CharSequence char_sequence) {
            FilterResults results = new FilterResults();
            if (char_sequence != null) {
                List<E> filtered = search(char_sequence.toString());
                results.count = filtered.size();
                results.values = filtered;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // Runs on the UI thread; an empty or null result invalidates the observers instead of
            // reporting a change.
            items = (List<E>)results.values;
            if (results.count > 0) {
                observable.notifyChanged();
            } else {
                observable.notifyInvalidated();
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) { observable.registerObserver(observer); }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) { observable.unregisterObserver(observer); }
    }

    public CompleteField(Context context, int message_id) {
        super(context);
        EditWidget.init(this);
        setHint(message_id);
        setDropDownBackgroundDrawable(new ColorDrawable(Style.bg));
        // The visible-password variation combined with no-suggestions keeps keyboard word
        // suggestions off.
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        setOnItemClickListener(this);
        setAdapter(new CompleteAdapter());
    }

    private final InputMethodManager getInputMethodManager() {
        return (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void hideSoftInput() {
        getInputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void showSoftInput() { getInputMethodManager().showSoftInput(this, 0); }

    protected abstract View getItemView(View view, E item);

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        hideSoftInput();
        dismissDropDown();
        onSearch(getText().toString());
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        hideSoftInput();
        onSelected(items.get(position));
    }

    protected abstract void onSearch(String text);

    protected abstract void onSelected(E item);

    /**
     * Posts itself so focus and keyboard are requested later from the message queue, through
     * run().
     */
    public void requestFieldFocus() { post(this); }

    @Override
    public void run() {
        requestFocus();
        showSoftInput();
    }

    protected abstract List<E> search(String text);

    /**
     * Detaching the adapter while the text is set keeps setText from starting a filter pass; a
     * fresh adapter with no items is then attached.
     */
    public void setContent(CharSequence text) {
        setAdapter(null);
        setText(text);
        setAdapter(new CompleteAdapter());
    }

    private List<E> items;
}
