// Stand-in for Google Mobile Ads' AdSize; o is the standard 320x50 dp banner.
package k0;

public class g_2 {

  public static final g_2 o = new g_2(320, 50);

  final int width;
  final int height;

  private g_2(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
