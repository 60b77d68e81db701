/*
 * Adds nothing to AddOn; the constructor ignores its locale argument.
 */
package torsavik.transit.addon.hk;

import torsavik.transit.addon.AddOn;

public class HongKong extends AddOn {

    public HongKong(String _locale) {
    }
}
