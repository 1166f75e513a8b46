package common;

/** Where the image loader keeps its disk cache, below the app's cache directory. */
public final class StorageConfig {
    public final String imageCacheDirectory;

    public StorageConfig(String imageCacheDirectory) {
        this.imageCacheDirectory = imageCacheDirectory;
    }
}
