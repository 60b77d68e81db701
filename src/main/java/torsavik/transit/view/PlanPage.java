/*
 * Shows a plan as a header with back, title and favorite icons above a scrolling list with one row
 * per alternative trip. A plan passed to the constructor is shown at once. With null, the favorite
 * icon stays hidden until a subclass calls update(), which replaces the title, the favorite item
 * and the rows.
 */
package torsavik.transit.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

import torsavik.transit.R;
import torsavik.transit.model.Plan;
import torsavik.transit.model.Route;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.Painter;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.ScrollWidget;
import torsavik.ui.TextWidget;

class PlanPage
		extends AbstractPage
		implements View.OnClickListener {

	private AbstractPage.FavoriteIcon favoriteIcon;
	private TextWidget titleView;
	private LinearLayout content;
	private IconView backIcon;
	private IconView timeIcon;

	public PlanPage(Context x, Plan plan) {
		super(x);
		// The icons and title are assigned inline while the header is built, so onClick can
		// compare against them.
		addView(new HeaderPane(x,
				backIcon = new IconView(x, R.raw.ic_back, this),
				titleView = createHeaderTitle(R.string.plan),
				favoriteIcon = new AbstractPage.FavoriteIcon(plan)
		));
		content = new LinearLayout(x);
		content.setOrientation(LinearLayout.VERTICAL);
		if (plan != null) {
			update(plan.toString(), plan);
		}
		else {
			favoriteIcon.setVisibility(GONE);
		}
		addView(new ScrollWidget(x, content));
	}

	public void onClick(View v) {
		if (v == backIcon) {
			getApp().back();
		}
		if (v == timeIcon) {
			Calendar c = Calendar.getInstance();
			new DatePickerDialog(getContext(),
					null,
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH)
			).show();
		}
	}

	/**
	 * Rows are rebuilt from scratch on each call; a null getPlans() leaves the list empty.
	 */
	protected void update(CharSequence title, Plan item) {
		titleView.setText(title);
		favoriteIcon.setItem(item);
		favoriteIcon.setVisibility(VISIBLE);
		content.removeAllViews();
		if (item.getPlans() != null) {
			for (Route[] p : item.getPlans()) {
				PlanItem x = new PlanItem(p);
				content.addView(x.getView(getContext()));
			}
		}
	}

	private class PlanItem
			extends Item {

		private Route[] trip;

		private PlanItem(Route[] p) {
			trip = p;
		}

		/**
		 * Each route in the trip is drawn as its type icon, its coloured id and a trailing arrow.
		 */
		protected void draw(View v, Painter p) {
			for (Route r : trip) {
				p.drawIcon(r.getTypeIcon(), r.getColor());
				p.drawText(r.getId(), true, r.getColor());
				p.drawIcon(R.raw.ic_to);
			}
		}

		protected void onClick(View v) {
		}


	}

}
