package torsavik.transit.addon.dk;

import torsavik.transit.addon.AddOn;

/**
 * Denmark defaults.
 */
public class Denmark extends AddOn {
}
