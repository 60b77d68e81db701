// Stand-in for Google Maps' MapStyleOptions (the style JSON); the plain map draws no style.
package x1;

public class b_2 {

  final String json;

  public b_2(String json) {
    this.json = json;
  }
}
