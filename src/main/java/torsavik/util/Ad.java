/*
 * Creates banner ads and runs their lifecycle for views in a container. The constructor enables
 * ads only if an ad unit id was given and a network was connected at that moment. The first banner
 * also starts a consent check and delays ad library setup, while later banners load at once.
 * pause, resume, destroy and remove find every AdView under a container and act on each; remove
 * also turns ads off for good.
 */
package torsavik.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;

import torsavik.ui.AppActivity;

public class Ad implements
	ConsentInformation.OnConsentInfoUpdateSuccessListener,
	ConsentInformation.OnConsentInfoUpdateFailureListener,
	ConsentForm.OnConsentFormDismissedListener
{

	/**
	 * Becomes true on the first real banner request, so the consent request and library setup run
	 * once per instance.
	 */
	private boolean init;

	private final AppActivity context;
	private final String id;
	private boolean on;

	public Ad(AppActivity context, String id) {
		this.context = context;
		this.id = id;

		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		// Checked once here; later changes in connectivity are not seen.
		on = id != null &&
			info != null &&
			info.isConnected();
	}

	/**
	 * Collects AdView views depth-first. It does not descend into an AdView itself.
	 */
	private static void addView(List<AdView> views, View view) {
		if (view instanceof AdView) {
			views.add((AdView) view);
		}
		else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				addView(views, group.getChildAt(i));
			}
		}
	}

	private static List<AdView> getViews(View container) {
		List<AdView> views = new ArrayList<>();
		addView(views, container);
		return views;
	}

	public View createBanner() {
		if (!on) {
			// An empty placeholder, so callers can add the result to a layout whether or not ads
			// are on.
			return new FrameLayout(context);
		}

		final AdView banner = new AdView(context);
		banner.setAdSize(AdSize.BANNER);
		banner.setAdUnitId(id);
		// Keeps focus from entering the ad's child views.
		banner.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		final AdRequest ad = new AdRequest.Builder().build();

		if (init) {
			banner.loadAd(ad);
		}
		else {
			init = true;

			// This object is both success and failure listener, so the consent result comes back
			// through the callbacks below.
			UserMessagingPlatform.getConsentInformation(context).requestConsentInfoUpdate(context,
				new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build(), this, this);

			// The first load waits 500 ms, and the ad library is set up only inside that delayed
			// task, right before loading.
			banner.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						MobileAds.initialize(context);
						banner.loadAd(ad);
					}
				},
				500);
		}
		return banner;
	}

	public void destroy(View container) {
		if (on) {
			for (AdView view : getViews(container)) {
				view.destroy();
			}
		}
	}

	public boolean hasAd() {
		return on;
	}

	@Override
	public void onConsentFormDismissed(FormError error) {
	}

	/**
	 * Failures are ignored, and the delayed banner load still goes ahead.
	 */
	@Override
	public void onConsentInfoUpdateFailure(FormError error) {
	}

	@Override
	public void onConsentInfoUpdateSuccess() {
		// Shows the consent form only when the consent service says one is required.
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(context, this);
	}

	public void pause(View container) {
		if (on) {
			for (AdView view : getViews(container)) {
				view.pause();
			}
		}
	}

	public void remove(View container) {
		if (on) {
			for (AdView view : getViews(container)) {
				// Each view is paused and destroyed before being detached from its parent.
				view.pause();
				view.destroy();

				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		// Set even when ads were already off, so every later createBanner returns a placeholder
		// and the other lifecycle calls do nothing.
		on = false;
	}

	public void resume(View container) {
		if (on) {
			for (AdView view : getViews(container)) {
				view.resume();
			}
		}
	}
}
