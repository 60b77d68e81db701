package torsavik.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;

import d2.d_2;
import d2.e_2;

import java.util.ArrayList;
import java.util.List;

import k0.f_2;
import k0.g_2;
import k0.h_2;

import torsavik.ui.AppActivity;

public class Ad implements
	d2.c_2.b_2,
	d2.c_2.a_2,
	d2.b_2.a_2
{

	private boolean init;

	private final AppActivity context;
	private final String id;
	/**
	 * Decided once, in the constructor. Later connectivity changes do not turn it on; remove()
	 * turns it off for good.
	 */
	private boolean on;

	public Ad(AppActivity context, String id) {
		this.context = context;
		this.id = id;

		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		on = id != null &&
			info != null &&
			info.isConnected();
	}

	/**
	 * Collects h_2 views depth-first. It does not descend into an h_2 itself.
	 */
	private static void addView(List<h_2> views, View view) {
		if (view instanceof h_2) {
			views.add((h_2) view);
		}
		else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				addView(views, group.getChildAt(i));
			}
		}
	}

	private static List<h_2> getViews(View container) {
		List<h_2> views = new ArrayList<>();
		addView(views, container);
		return views;
	}

	public View createBanner() {
		if (!on) {
			// An empty placeholder, so callers can always add the returned view.
			return new FrameLayout(context);
		}

		final h_2 banner = new h_2(context);
		banner.setAdSize(g_2.o);
		banner.setAdUnitId(id);
		// Keeps the banner's children from taking focus.
		banner.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		final f_2 ad = new f_2.a_2().c();

		if (init) {
			banner.b(ad);
		}
		else {
			// Set before the asynchronous work, so the consent request and the delayed start run
			// once per Ad.
			init = true;

			d2.f_2.a(context).a(context, new d_2.a_2().b(false).a(), this, this);

			// The first banner loads 500 ms later; later banners load at once.
			banner.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						MobileAds.a(context);
						banner.b(ad);
					}
				},
				500);
		}
		return banner;
	}

	public void destroy(View container) {
		if (on) {
			for (h_2 view : getViews(container)) {
				view.a();
			}
		}
	}

	public boolean hasAd() {
		return on;
	}

	@Override
	public void onConsentFormDismissed(e_2 error) {
	}

	@Override
	public void onConsentInfoUpdateFailure(e_2 error) {
	}

	@Override
	public void onConsentInfoUpdateSuccess() {
		d2.f_2.b(context, this);
	}

	public void pause(View container) {
		if (on) {
			for (h_2 view : getViews(container)) {
				view.c();
			}
		}
	}

	public void remove(View container) {
		if (on) {
			for (h_2 v : getViews(container)) {
				h_2 view = (h_2) v;
				view.c();
				view.a();

				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		// From here on, createBanner returns placeholders and pause/resume/destroy do nothing.
		on = false;
	}

	public void resume(View container) {
		if (on) {
			for (h_2 view : getViews(container)) {
				view.d();
			}
		}
	}
}
