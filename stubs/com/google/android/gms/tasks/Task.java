// Stand-in for Google Play services' Task, already complete: addOnCompleteListener hands the
// task to the listener on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

  private final TResult result;
  private final boolean successful;

  public Task(TResult result, boolean successful) {
    this.result = result;
    this.successful = successful;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public TResult getResult() {
    return result;
  }

  public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        listener.onComplete(Task.this);
      }
    });
    return this;
  }
}
