/*
 * The app's cache policies; ImageLoaderBuilder maps them to Coil's CachePolicy by name.
 */
package requests;

public enum CachePolicy {
    ENABLED, READ_ONLY, WRITE_ONLY, DISABLED
}
