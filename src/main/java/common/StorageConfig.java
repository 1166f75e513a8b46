/*
 * Names the folder under the app cache directory that holds cached images.
 */
package common;

public final class StorageConfig {
    public final String imageCacheDirectory;

    public StorageConfig(String imageCacheDirectory) {
        this.imageCacheDirectory = imageCacheDirectory;
    }
}
