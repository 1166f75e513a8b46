/*
 * Wraps one built Coil image loader, as ImageLoaderBuilder.build returns it.
 */
package imaging;

import coil.ImageLoader;

public final class AppImageLoader {
    public final ImageLoader loader;

    public AppImageLoader(ImageLoader loader) {
        this.loader = loader;
    }
}
