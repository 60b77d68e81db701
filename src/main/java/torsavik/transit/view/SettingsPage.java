/*
 * Builds the settings page: a back header and a scrolling column of rows for units, theme and font
 * size, plus a row to remove ads when the app shows them. onClick applies each change. A unit
 * change updates Locate.metric in place, while theme and font changes restart the app, and the
 * font change clears the Item cache first.
 */
package torsavik.transit.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import torsavik.transit.R;
import torsavik.transit.ui.Item;
import torsavik.transit.util.Locate;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.ScrollWidget;
import torsavik.ui.Separator;
import torsavik.ui.SettingItem;
import torsavik.ui.Text;
import torsavik.ui.TextWidget;

public class SettingsPage extends AbstractPage implements View.OnClickListener {

	private final IconView backIcon;
	private final SettingItem unitItem;
	private final SettingItem themeItem;
	private final SettingItem fontItem;
	
	private TextWidget removeAdItem;

	
	public SettingsPage(Context context) {
		super(context);
		addView(new HeaderPane(context, backIcon = new IconView(context, R.raw.ic_back, this),
										createHeaderTitle(R.string.settings)));

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		
		// Stores the string metric or english under the key unit, which onClick reads back.
		unitItem = new SettingItem(context, "unit", R.raw.ic_unit, R.string.units,
				new int[] {R.string.metric, R.string.english}, new String[] {"metric", "english"}, this);
		box.addView(unitItem);

		box.addView(new Separator(context));
		
		themeItem = new SettingItem(context, "color", R.raw.ic_theme, R.string.theme,
				new int[] {R.string.auto, R.string.light, R.string.dark}, this);
		box.addView(themeItem);

		fontItem = new SettingItem(context, "fontsize", R.raw.ic_font, R.string.font,
				new int[] {R.string.small, R.string.normal, R.string.large, R.string.largest}, this, 1);
		box.addView(fontItem);
		
		
		// Without ads, removeAdItem stays null, so its branch in onClick never matches a clicked
		// view.
		if (getApp().hasAd()) {
			box.addView(new Separator(context));

			removeAdItem = new TextWidget(context).setPadding().setListener(this)
				.setContent(new Text().addIcon(context, R.raw.ic_clear).addSpace()
						.addText(context, R.string.payment));
			box.addView(removeAdItem);
		}
		
		
		addView(new ScrollWidget(context, box));
	}

	public void onClick(View view) {
		if (view == backIcon)
			getApp().back();
		else if (unitItem == view) {
			// Any stored value other than english, including no value at all, counts as metric.
			Locate.metric = !"english".equals(getApp().getPreferences().getString("unit", null));
		}
		else if (themeItem == view || fontItem == view) {
			if (fontItem == view)
				Item.clearCache();
			getApp().restart();
		}
		else if (view == removeAdItem) {
			// The row is removed right after, so the page no longer offers it.
			getApp().removeAd();
			removeAdItem.remove();
		}
	}
}
