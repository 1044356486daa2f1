/*
 * Stand-in for the guide view library (not served by the registry): how a guide is dismissed.
 */
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum DismissType {
    /** A touch outside the hint bubble. */
    outside,
    /** A touch on the target view (the default). */
    targetView
}
