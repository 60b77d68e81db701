/*
 * Route list page in which tapping a route pushes a RoutePane for that route onto the app's pages.
 */
package torsavik.transit.addon.sg.view;

import android.content.Context;

import torsavik.transit.model.Route;
import torsavik.transit.view.RouteListPage;

class RouteListPane extends RouteListPage {

	public RouteListPane(Context context) {
		super(context);
	}

	@Override
	protected void onRouteItemClick(Route route) {
		getApp().addPage(new RoutePane(getContext(), route));
	}
	
}
