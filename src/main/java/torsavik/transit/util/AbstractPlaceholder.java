/*
 * Declares an empty abstract class with no members that can only be subclassed.
 */
package torsavik.transit.util;

public abstract class AbstractPlaceholder {}
