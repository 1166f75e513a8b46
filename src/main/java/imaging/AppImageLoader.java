package imaging;

import coil.ImageLoader;

/** The app's image loader. */
public final class AppImageLoader {
    public final ImageLoader loader;

    public AppImageLoader(ImageLoader loader) {
        this.loader = loader;
    }
}
