/*
 * Shows a placeholder page for a saved JSON item, with a warning splash and a header holding a
 * back icon, a title built from the item's fields and a favorite icon. The title starts with the
 * route id in bold, then the stop name, else "from – to" when both names exist, else the route
 * name. Either icon returns to the previous page, and the favorite icon first passes the item to
 * changeFavorite.
 */
package torsavik.transit.view;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import torsavik.transit.R;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.Text;

class MissingPage extends AbstractPage
        implements View.OnClickListener {

    private JSONObject item;
    private IconView backIcon, favIcon;

    public MissingPage(Context context, JSONObject item) {
        super(context);
        this.item = item;

        Text title = new Text();

        String text = get("route", "id");
        if (text != null)
            title.addText(text).setBold().addSpace();

        text = get("stop", "name");
        if (text == null) {
            String from = get("from", "name"), to = get("to", "name");
            if (from != null && to != null)
                title.addText(text = from + " – " + to);
            else if ((text = get("route", "name")) != null)
                title.addText(text);
        } else
            title.addText(text);

        addView(new HeaderPane(context,
                backIcon = new IconView(context, R.raw.ic_back, this),
                createHeaderTitle(title), favIcon = new IconView(context,
                R.raw.ic_favorite_on, this)));

        addView(new SplashView(context, R.raw.ic_warning));
    }

    /**
     * Returns null instead of throwing when the object, the key or the item itself is missing, so
     * the title code only has to check for null.
     */
    private final String get(String name, String key) {
        try {
            return item.getJSONObject(name).getString(key);
        } catch (Throwable e) {
            return null;
        }
    }

    public void onClick(View view) {
        if (view == backIcon || view == favIcon) {
            // The favorite change runs before leaving the page.
            if (view == favIcon)
                getApp().changeFavorite(item);
            getApp().back();
        }
    }
}
