/*
 * Holds the defaults applied to every image request, as final fields that ImageLoaderBuilder
 * copies one by one into Coil's builder.
 */
package requests;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import async.Dispatcher;
import coil.transition.Transition;
import sizing.ScalePrecision;

public final class DefaultRequestSettings {
    /**
     * Each dispatcher runs one loading stage; ImageLoaderBuilder passes the same IO dispatcher for
     * all four.
     */
    public final Dispatcher interceptorDispatcher;
    public final Dispatcher fetcherDispatcher;
    public final Dispatcher decoderDispatcher;
    public final Dispatcher transformationDispatcher;
    /**
     * Sets the animation from placeholder to result; Transitions.NONE shows the image with none.
     */
    public final Transition.Factory transition;
    /**
     * Mapped to Coil's Precision by constant name.
     */
    public final ScalePrecision precision;
    public final Bitmap.Config bitmapConfig;
    /**
     * Whether bitmaps may be hardware-backed; the builder's default is true.
     */
    public final boolean allowHardware;
    /**
     * Whether Coil may decode to RGB_565; the builder's default is false.
     */
    public final boolean allowRgb565;
    /**
     * Null drawables show nothing while loading, on error, or for null data.
     */
    public final Drawable placeholder;
    public final Drawable error;
    public final Drawable fallback;
    /**
     * The three policies map by name to Coil's policies for memory, disk and network caching.
     */
    public final CachePolicy memoryCachePolicy;
    public final CachePolicy diskCachePolicy;
    public final CachePolicy networkCachePolicy;

    public DefaultRequestSettings(Dispatcher interceptorDispatcher, Dispatcher fetcherDispatcher, Dispatcher decoderDispatcher,
            Dispatcher transformationDispatcher, Transition.Factory transition, ScalePrecision precision, Bitmap.Config bitmapConfig,
            boolean allowHardware, boolean allowRgb565, Drawable placeholder, Drawable error, Drawable fallback,
            CachePolicy memoryCachePolicy, CachePolicy diskCachePolicy, CachePolicy networkCachePolicy) {
        this.interceptorDispatcher = interceptorDispatcher;
        this.fetcherDispatcher = fetcherDispatcher;
        this.decoderDispatcher = decoderDispatcher;
        this.transformationDispatcher = transformationDispatcher;
        this.transition = transition;
        this.precision = precision;
        this.bitmapConfig = bitmapConfig;
        this.allowHardware = allowHardware;
        this.allowRgb565 = allowRgb565;
        this.placeholder = placeholder;
        this.error = error;
        this.fallback = fallback;
        this.memoryCachePolicy = memoryCachePolicy;
        this.diskCachePolicy = diskCachePolicy;
        this.networkCachePolicy = networkCachePolicy;
    }
}
