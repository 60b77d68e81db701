// Stand-in for Google Mobile Ads' banner view (AdView): a plain banner-sized placeholder.
// b = loadAd, a = destroy, c = pause, d = resume.
package k0;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class h_2 extends FrameLayout {

  private g_2 size;
  private boolean loaded;

  public h_2(Context context) {
    super(context);
  }

  public void setAdSize(g_2 size) {
    this.size = size;
  }

  public void setAdUnitId(String unit) {
  }

  public void b(f_2 request) {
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

  public void a() {
    removeAllViews();
  }

  public void c() {
  }

  public void d() {
  }
}
