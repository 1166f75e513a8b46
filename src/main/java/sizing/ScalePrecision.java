/*
 * Sets how strictly images are sized; the constants map to Coil's Precision by name.
 */
package sizing;

public enum ScalePrecision {
    EXACT, INEXACT, AUTOMATIC
}
