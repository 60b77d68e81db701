// Stand-in for the User Messaging Platform's ConsentRequestParameters and its builder
// (b = setTagForUnderAgeOfConsent, a = build).
package d2;

public class d_2 {

  public static class a_2 {

    public a_2 b(boolean underAge) {
      return this;
    }

    public d_2 a() {
      return new d_2();
    }
  }
}
