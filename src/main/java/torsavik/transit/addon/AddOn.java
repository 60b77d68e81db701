/*
 * Maps a city key to the add-on subclass that serves it, and supplies the do-nothing behaviour
 * that an unmatched key gets. get compares the key against fixed lower-case literals in order, so
 * a null or unknown key falls through to a plain AddOn instead of failing. The base methods return
 * no home page, report no custom menu, list no menu codes and ignore menu presses. Subclasses may
 * override any of them.
 */
package torsavik.transit.addon;

import android.content.Context;
import android.view.View;

import torsavik.transit.TransportApp;
import torsavik.transit.addon.at.Wien;
import torsavik.transit.addon.au.Brisbane;
import torsavik.transit.addon.be.Brussels;
import torsavik.transit.addon.ca.Gatineau;
import torsavik.transit.addon.ca.Ottawa;
import torsavik.transit.addon.dk.Copenhagen;
import torsavik.transit.addon.fi.Helsinki;
import torsavik.transit.addon.fi.Turku;
import torsavik.transit.addon.hk.HongKong;
import torsavik.transit.addon.hu.Budapest;
import torsavik.transit.addon.lt.Vilnius;
import torsavik.transit.addon.lu.Luxembourg;
import torsavik.transit.addon.se.Gothenburg;
import torsavik.transit.addon.sg.Singapore;
import torsavik.transit.addon.uk.London;
import torsavik.transit.addon.us.NewJersey;
import torsavik.transit.addon.us.NewYork;
import torsavik.transit.addon.us.SanFrancisco;

public class AddOn {
    /**
     * Each call builds a new instance, and nothing is cached. Matching is exact and
     * case-sensitive, so "Budapest" yields the default AddOn. Calling equals on the literal keeps
     * a null cityName from throwing.
     */
    public static AddOn get(String cityName) {
        if ("budapest".equals(cityName)) {
            return new Budapest();
        }
        if ("brisbane".equals(cityName)) {
            return new Brisbane();
        }
        if ("brussels".equals(cityName)) {
            return new Brussels();
        }
        if ("copenhagen".equals(cityName)) {
            return new Copenhagen();
        }
        if ("denmark".equals(cityName) || "bornholm".equals(cityName) || "funen".equals(cityName) ||
                "nordjylland".equals(cityName) || "midtjylland".equals(cityName) || "syddanmark".equals(cityName)) {
            // Danish regions share the Copenhagen add-on
            return new Copenhagen();
        }
        if ("gatineau".equals(cityName)) {
            return new Gatineau();
        }
        if ("gothenburg".equals(cityName)) {
            return new Gothenburg();
        }
        if ("helsinki".equals(cityName)) {
            return new Helsinki();
        }
        // Both Hong Kong keys share one class and differ only in the code passed to its
        // constructor, "en" or "tc".
        if ("hongkongen".equals(cityName)) {
            return new HongKong("en");
        }
        if ("hongkongtc".equals(cityName)) {
            return new HongKong("tc");
        }
        if ("london".equals(cityName)) {
            return new London();
        }
        if ("luxembourg".equals(cityName)) {
            return new Luxembourg();
        }
        if ("newyork".equals(cityName)) {
            return new NewYork();
        }
        if ("newjersey".equals(cityName)) {
            return new NewJersey();
        }
        if ("ottawa".equals(cityName)) {
            return new Ottawa();
        }
        if ("sanfrancisco".equals(cityName)) {
            return new SanFrancisco();
        }
        if ("singapore".equals(cityName)) {
            return new Singapore();
        }
        if ("turku".equals(cityName)) {
            return new Turku();
        }
        if ("vilnius".equals(cityName)) {
            return new Vilnius();
        }
        if ("wien".equals(cityName)) {
            return new Wien();
        }
        return new AddOn();
    }

    /**
     * By default no home view is supplied: null is returned for any context.
     */
    public View getHomePage(Context ctx) {
        return null;
    }

    public boolean hasCustomMenu() {
        return false;
    }

    /**
     * Returns an empty array rather than null, so callers can iterate without a check. This
     * matches hasCustomMenu returning false.
     */
    public int[] getMenus() {
        return new int[] {};
    }

    public void onMenuPressed(TransportApp app, int code) {
        // No menu handled by default
    }
}
