/*
 * Home page showing the user's favourites from the database in a draggable list, above a footer of
 * five buttons that each push their own pane. Favourites can be routes, stops or JSON objects, and
 * each kind gets its own row type. Dragging a row passes the move to the Favorites model, and
 * favoritesUpdated rebuilds the rows from the model. The menu icon in the header opens the app
 * drawer.
 */
package torsavik.transit.addon.sg.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import org.json.JSONObject;

import torsavik.transit.R;
import torsavik.transit.model.Favorites;
import torsavik.transit.model.Route;
import torsavik.transit.model.Stop;
import torsavik.transit.ui.FooterPane;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;
import torsavik.transit.view.AbstractPage;
import torsavik.transit.view.HomePage;
import torsavik.ui.DragList;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.ScrollWidget;

public class HomePane extends AbstractPage implements DragList.Listener, View.OnClickListener, Favorites.Listener {
	
	private DragList content;
	private IconView menuIcon;
	private View routeMenu, nearbyMenu, stopMenu, parkingMenu, bikeMenu;
	
	public HomePane(Context context) {
		super(context);
		
		addView(new HeaderPane(context,
				menuIcon = new IconView(context, R.raw.ic_menu, this),
				createHeaderTitle(createText(getApp().getDatabase().getName(), AbstractPage.bold()))));
		
		final LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		content = new DragList(context, this);
		// The favourite count is read only here, so the banner appears only if four or more
		// favourites exist when the page is built; later updates neither add nor remove it.
		final int favsCount = updateContent();
		view.addView(content);
		view.addView(createFill());
		if (favsCount >= 4)
			view.addView(getApp().getAd().createBanner());
		
		FooterPane bottomPane = new FooterPane(context, this);
		routeMenu = bottomPane.add(R.raw.ic_bus, R.string.routes);
		nearbyMenu = bottomPane.add(R.raw.ic_nearby, R.string.nearby);
		stopMenu = bottomPane.add(R.raw.ic_stop, R.string.stops);
		parkingMenu = bottomPane.add(R.raw.ic_parking, R.string.parking);
		bikeMenu = bottomPane.add(R.raw.ic_bike, R.string.bicycle);
		view.addView(bottomPane);
		
		addView(new ScrollWidget(context, view));
	}
	
	private int updateContent() {
		// Old rows are removed first, so each rebuild replaces the list instead of appending a
		// second copy.
		content.removeAllViews();
		final List<Object> favs = getApp().getDatabase().getFavorites().getItems();
		final Context context = getContext();
		// Only Route, Stop and JSONObject favourites get a row; objects of any other type are
		// skipped but still counted in the returned size.
		for (Object fav : favs) {
			if (fav instanceof Route)
				content.addDragView(new RouteItem((Route)fav).getView(context));
			else if (fav instanceof Stop)
				content.addDragView(new StopItem((Stop)fav).getView(context));
			else if (fav instanceof JSONObject)
				content.addDragView(new HomePage.MissingItem((JSONObject)fav).getView(context));
		}
		return favs.size();
	}
	
	@Override
	public void dragged(int from, int to) {
		// The drag positions are handed to the favourites model unchanged; they index rows in the
		// order updateContent added them.
		getApp().getDatabase().getFavorites().drag(from, to);
	}
	
	@Override
	public void favoritesUpdated() {
		updateContent();
	}
	
	@Override
	public void onClick(View view) {
		// Each footer view opens a new pane; clicks on other views are ignored.
		if (view == menuIcon)
			getApp().openDrawer();
		else if (view == routeMenu)
			getApp().addPage(new RouteTablePane(getContext()));
		else if (view == nearbyMenu)
			getApp().addPage(new NearbyPane(getContext()));
		else if (view == stopMenu)
			getApp().addPage(new StopListPane(getContext()));
		else if (view == parkingMenu)
			getApp().addPage(new ParkingPane(getContext()));
		else if (view == bikeMenu)
			getApp().addPage(new BikePane(getContext()));
	}
	
	private class RouteItem extends Item {
		
		private Route route;
	
		private RouteItem(Route route) {
			this.route = route;
		}
	
		@Override
		protected void draw(View view, Painter painter) {
			painter.drawIcon(route.getTypeIcon(), route.getColor());
			painter.drawText(route.getId(), true, route.getColor());
			painter.drawText(route.getName());
		}
		
		@Override
		protected CharSequence getContentDescription() {
			return route.getId() + ' ' + route.getName();
		}
	
		@Override
		protected void onClick(View view) {
			getApp().addPage(new RoutePane(getContext(), route));
		}
		
	}

	private class StopItem extends Item {
	
		private Stop stop;
		
		private StopItem(Stop s) {
			stop = s;
		}
	
		@Override
		protected void draw(View view, Painter painter) {
			painter.drawIcon(R.raw.ic_stop);
			painter.drawText(stop.getName(), true);
			final String id = stop.getId();
			// The description drops the last five characters of the stop id, the same prefix that
			// AbstractPane shows; ids shorter than five characters would make substring throw.
			painter.drawText(id.substring(0, id.length() - 5));
		}
		
		@Override
		protected CharSequence getContentDescription() {
			return stop.getName();
		}
	
		@Override
		protected void onClick(View view) {
			getApp().addPage(new StopPane(getContext(), stop));
		}
		
	}

}
