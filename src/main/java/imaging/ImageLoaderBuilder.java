/*
 * Gathers caches, option bits and default request settings, and build copies them into a Coil
 * ImageLoader.Builder. It maps the app's enums to Coil's by constant name, and the caches stay
 * lazies until Coil asks for them.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;

import async.Dispatcher;
import coil.ImageLoader;
import coil.disk.DiskCache;
import coil.memory.MemoryCache;
import coil.request.CachePolicy;
import coil.size.Precision;
import kotlin.Lazy;
import kotlinx.coroutines.Dispatchers;
import options.LoaderOptions;
import requests.DefaultRequestSettings;
import sizing.ScalePrecision;
import transitions.Transitions;

public final class ImageLoaderBuilder {
    private final Context context;
    /**
     * Untyped, but its value must be a Coil MemoryCache because build casts it.
     */
    public Lazy<?> memoryCache;
    public Lazy<? extends DiskCache> diskCache;
    /**
     * No bits are set, so build turns all three Coil switches off unless options is replaced.
     */
    public LoaderOptions options = new LoaderOptions(0);
    public DefaultRequestSettings defaults;

    public ImageLoaderBuilder(Context context) {
        this.context = context;
        // One IO dispatcher serves the interceptor, fetcher, decoder and transformation stages.
        Dispatcher io = new Dispatcher(Dispatchers.getIO());
        // Positional defaults: no transition, automatic precision, ARGB_8888, hardware bitmaps on,
        // RGB_565 off, no placeholder, error or fallback drawable, and all three cache policies
        // enabled.
        defaults = new DefaultRequestSettings(io, io, io, io, Transitions.NONE, ScalePrecision.AUTOMATIC, Bitmap.Config.ARGB_8888,
                true, false, null, null, null, requests.CachePolicy.ENABLED, requests.CachePolicy.ENABLED, requests.CachePolicy.ENABLED);
    }

    public AppImageLoader build() {
        // The enums below map by name, so each app constant needs a Coil constant of the same name
        // or valueOf throws.
        DefaultRequestSettings d = defaults;
        // The memory cache lambda reads its field only when Coil calls it, but diskCache::getValue
        // binds the current lazy here, so diskCache must be set before build.
        ImageLoader.Builder builder = new ImageLoader.Builder(context)
                .memoryCache(() -> (MemoryCache) memoryCache.getValue())
                .diskCache(diskCache::getValue)
                .addLastModifiedToFileCacheKey(options.has(LoaderOptions.ADD_LAST_MODIFIED_TO_FILE_CACHE_KEY))
                .networkObserverEnabled(options.has(LoaderOptions.NETWORK_OBSERVER_ENABLED))
                .respectCacheHeaders(options.has(LoaderOptions.RESPECT_CACHE_HEADERS))
                .interceptorDispatcher(d.interceptorDispatcher.coroutineDispatcher)
                .fetcherDispatcher(d.fetcherDispatcher.coroutineDispatcher)
                .decoderDispatcher(d.decoderDispatcher.coroutineDispatcher)
                .transformationDispatcher(d.transformationDispatcher.coroutineDispatcher)
                .transitionFactory(d.transition)
                .precision(Precision.valueOf(d.precision.name()))
                .bitmapConfig(d.bitmapConfig)
                .allowHardware(d.allowHardware)
                .allowRgb565(d.allowRgb565)
                .memoryCachePolicy(CachePolicy.valueOf(d.memoryCachePolicy.name()))
                .diskCachePolicy(CachePolicy.valueOf(d.diskCachePolicy.name()))
                .networkCachePolicy(CachePolicy.valueOf(d.networkCachePolicy.name()))
                .placeholder(d.placeholder)
                .error(d.error)
                .fallback(d.fallback);
        return new AppImageLoader(builder.build());
    }
}
