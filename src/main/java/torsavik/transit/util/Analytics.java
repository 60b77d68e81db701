/*
 * Takes a Context but keeps nothing and does nothing with it.
 */
package torsavik.transit.util;

import android.content.Context;

public class Analytics {
    public Analytics(Context context) {
    }
}
