// Stand-in for Google Mobile Ads' banner view (AdView): a plain banner-sized placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

  private AdSize size;
  private boolean loaded;

  public AdView(Context context) {
    super(context);
  }

  public void setAdSize(AdSize size) {
    this.size = size;
  }

  public void setAdUnitId(String unit) {
  }

  /**
   * Unlike Google Mobile Ads, which requests an ad over the network, this stub only adds one fixed
   * "Ad" label, and only on the first call.
   */
  public void loadAd(AdRequest request) {
    if (loaded) {
      return;
    }
    loaded = true;
    TextView text = new TextView(getContext());
    text.setText("Ad");
    text.setGravity(Gravity.CENTER);
    text.setTextColor(Color.BLACK);
    text.setBackgroundColor(Color.rgb(255, 224, 130));
    float density = getResources().getDisplayMetrics().density;
    addView(text, new LayoutParams((int) (size.width * density), (int) (size.height * density), Gravity.CENTER));
  }

  public void destroy() {
    removeAllViews();
  }

  public void pause() {
  }

  public void resume() {
  }
}
