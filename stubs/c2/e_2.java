// Stand-in for Google Play services' Task, already complete: h = isSuccessful, e = getResult,
// a = addOnCompleteListener, which hands the task to the listener on the main looper.
package c2;

import android.os.Handler;
import android.os.Looper;

public class e_2 {

  private final Object result;
  private final boolean successful;

  public e_2(Object result, boolean successful) {
    this.result = result;
    this.successful = successful;
  }

  public boolean h() {
    return successful;
  }

  public Object e() {
    return result;
  }

  public e_2 a(final c_2 listener) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        listener.onComplete(e_2.this);
      }
    });
    return this;
  }
}
