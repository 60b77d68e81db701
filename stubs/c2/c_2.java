// Stand-in for Google Play services' OnCompleteListener.
package c2;

public interface c_2 {

  void onComplete(e_2 task);
}
