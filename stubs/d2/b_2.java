// Stand-in for the User Messaging Platform's ConsentForm and its dismissed listener.
package d2;

public class b_2 {

  public interface a_2 {

    void onConsentFormDismissed(e_2 error);
  }
}
