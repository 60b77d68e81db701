/*
 * Builds the navigation drawer: a header row with the launcher icon, the app name and its version,
 * then a scrolling list of menu entries that update rebuilds from the database. A click closes the
 * drawers, then either returns to a page of the matching type already on the stack through backTo
 * or pushes a new one. Entries supplied by the add-on are handed back to it by view id. Until
 * update has run the menu list is empty and the menu fields are null.
 */
package torsavik.transit.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsavik.transit.R;
import torsavik.transit.model.Database;
import torsavik.ui.ScrollWidget;
import torsavik.ui.Text;
import torsavik.ui.TextWidget;

public class NavigationPage extends AbstractPage
        implements View.OnClickListener {

    private final LinearLayout menus;
    private TextWidget favoriteMenu, routeMenu, nearbyMenu, stopMenu,
        planMenu, mapMenu, cityMenu, settingsMenu, infoMenu;

    /**
     * Resolves the string resource and delegates to the CharSequence overload.
     */
    private TextWidget createMenu(Context context, int resId, int text) {
        return createMenu(context, resId, getResources().getText(text));
    }

    private TextWidget createMenu(Context context, int resId,
            CharSequence text) {
        TextWidget menu = new TextWidget(context);
        menu.setText(new Text().addIcon(context, resId).addSpace().addText(
                text));
        // Every entry uses this page as its listener, so all menu clicks arrive in onClick.
        menu.setPadding().setEllipsize().setListener(this);
        return menu;
    }

    public NavigationPage(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView image = new ImageView(context);
        image.setImageResource(R.mipmap.ic_launcher);
        // The view side is the scaled 48 plus padding g on both sides, so the icon itself keeps
        // the scaled 48 after padding.
        int size = scale(48) + g * 2;
        image.setPadding(g, g, g, g);
        layout.addView(image, new LinearLayout.LayoutParams(size, size));

        Text text = new Text().addText(context, R.string.app_name).setBold();
        // If the version lookup fails, the header shows only the app name.
        try {
            text.addText("\n").addText(context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Throwable e) {
        }

        layout.addView(new TextWidget(context).setContent(text));
        addView(layout);

        menus = new LinearLayout(context);
        menus.setOrientation(LinearLayout.VERTICAL);
        addView(new ScrollWidget(context, menus));
    }

    public void onClick(View view) {
        getApp().closeDrawers();
        // Views are matched to the menu fields by identity; a view that matches none of them is
        // treated as an add-on entry, whose id update set to its icon resource.
        if (favoriteMenu == view)
            getApp().backTo(HomePage.class);
        else if (routeMenu == view) {
            // Returns to a table page first, then to a list page; only when neither exists does it
            // push a new one, a table when there are fewer than 1000 routes (999 gives a table,
            // 1000 a list).
            if (!getApp().backTo(RouteTablePage.class))
                if (!getApp().backTo(RouteListPage.class))
                    getApp().addPage(getApp().getDatabase().getRouteCount()
                            < 1000 ? new RouteTablePage(getContext())
                            : new RouteListPage(getContext()));
        } else if (nearbyMenu == view) {
            if (!getApp().backTo(NearbyPage.class))
                getApp().addPage(new NearbyPage(getContext()));
        } else if (stopMenu == view) {
            if (!getApp().backTo(StopListPage.class))
                getApp().addPage(new StopListPage(getContext()));
        } else if (planMenu == view) {
            if (!getApp().backTo(PlanEditPage.class))
                getApp().addPage(new PlanEditPage(getContext()));
        } else if (mapMenu == view) {
            if (!getApp().backTo(MapPage.class))
                getApp().addPage(new MapPage(getContext()));
        } else if (cityMenu == view) {
            if (!getApp().backTo(CityListPage.class))
                getApp().addPage(new CityListPage(getContext(), false));
        } else if (settingsMenu == view) {
            if (!getApp().backTo(SettingsPage.class))
                getApp().addPage(new SettingsPage(getContext()));
        } else if (infoMenu == view) {
            if (!getApp().backTo(CityPage.class))
                getApp().addPage(new CityPage(getContext()));
        } else
            getApp().getDatabase().getAddOn().onMenuPressed(getApp(),
                    view.getId());
    }

    /**
     * Removes every entry and rebuilds the list, so calling it again after the database changes
     * replaces the old menus.
     */
    public void update(Context context, Database database) {
        menus.removeAllViews();

        // When the add-on has a custom menu, the six built-in entries from favorites to map are
        // left out.
        boolean custom = database.getAddOn().hasCustomMenu();
        if (!custom) {
            menus.addView(favoriteMenu = createMenu(context,
                    R.raw.ic_favorite_on, R.string.favorites));
            menus.addView(routeMenu = createMenu(context,
                    R.raw.ic_bus, R.string.routes));
            menus.addView(nearbyMenu = createMenu(context,
                    R.raw.ic_nearby, R.string.nearby));
            menus.addView(stopMenu = createMenu(context,
                    R.raw.ic_stop, R.string.stops));
            menus.addView(planMenu = createMenu(context,
                    R.raw.ic_plan, R.string.plan));
            menus.addView(mapMenu = createMenu(context,
                    R.raw.ic_map, R.string.map));
        }

        // pairs of icon resource and text resource
        int[] entries = database.getAddOn().getMenus();
        // Reads the array two items at a time: {a, b, c, d} gives two entries, with icon a and
        // text b, then icon c and text d. The icon resource also becomes the view id that onClick
        // passes to the add-on.
        for (int i = 0; i < entries.length; i += 2) {
            TextWidget view = createMenu(context, entries[i], entries[i + 1]);
            view.setId(entries[i]);
            menus.addView(view);
        }

        // Cities and settings follow the add-on entries whether or not the menu is custom.
        menus.addView(cityMenu = createMenu(context, R.raw.ic_city,
                R.string.cities));
        menus.addView(settingsMenu = createMenu(context, R.raw.ic_settings,
                R.string.settings));

        // The info entry appears only when the database has at least one agency, and it is
        // labelled with the database name.
        if (database.getAgencies().length > 0)
            menus.addView(infoMenu = createMenu(context, R.raw.ic_info,
                    database.getName()));
    }
}
