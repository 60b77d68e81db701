/*
 * Route table page for this add-on: tapping a route opens its RoutePane, and the search icon opens
 * a RouteListPane.
 */
package torsavik.transit.addon.sg.view;

import android.content.Context;

import torsavik.transit.model.Route;
import torsavik.transit.view.RouteTablePage;

public class RouteTablePane extends RouteTablePage {

	public RouteTablePane(Context context) {
		super(context);
	}

	@Override
	protected void onRouteItemClick(Route route) {getApp().addPage(new RoutePane(getContext(), route));}

	@Override
	protected void onSearchIconClick() {
		getApp().addPage(new RouteListPane(getContext()));
	}
}
