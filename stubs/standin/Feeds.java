// Stand-in for the outside feeds that the city add-ons read (bike networks, status feeds,
// Singapore's LTA DataMall), part of the network stand-in (Network). Each host answers from the
// data files in stubs/data/feeds/, selected by path and query as the real service selects them.
package standin;

final class Feeds {

  private Feeds() {
  }

  static void register() {
  }
}
