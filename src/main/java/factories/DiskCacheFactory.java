/*
 * Builds Coil's disk cache on demand, in the folder named by the storage config under the app
 * cache directory.
 */
package factories;

import android.content.Context;

import coil.disk.DiskCache;
import common.StorageConfig;
import java.io.File;
import kotlin.jvm.functions.Function0;

/** Makes the image loader's disk cache, taking at most sizePercent of the disk. */
public final class DiskCacheFactory implements Function0<DiskCache> {
    private final int sizePercent;
    private final StorageConfig storageConfig;
    private final Context context;

    public DiskCacheFactory(int sizePercent, StorageConfig storageConfig, Context context) {
        this.sizePercent = sizePercent;
        this.storageConfig = storageConfig;
        this.context = context;
    }

    @Override
    public DiskCache invoke() {
        // Dividing by 100.0 keeps the fraction: a sizePercent of 2 gives 0.02, where integer
        // division would give 0.
        return new DiskCache.Builder()
                .directory(new File(context.getCacheDir(), storageConfig.imageCacheDirectory))
                .maxSizePercent(sizePercent / 100.0)
                .build();
    }
}
