// Stand-in for the User Messaging Platform's ConsentInformation: a = requestConsentInfoUpdate,
// which reports success at once (no form is needed here).
package d2;

import android.app.Activity;

public class c_2 {

  public interface a_2 {

    void onConsentInfoUpdateFailure(e_2 error);
  }

  public interface b_2 {

    void onConsentInfoUpdateSuccess();
  }

  public void a(Activity activity, d_2 parameters, b_2 success, a_2 failure) {
    success.onConsentInfoUpdateSuccess();
  }
}
