/*
 * Declares an empty abstract class with no members or behavior.
 */
package torsavik.util;

public abstract class UtilMarker {

}
