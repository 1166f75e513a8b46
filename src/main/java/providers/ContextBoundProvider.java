package providers;

import android.content.Context;

import coil.memory.MemoryCache;
import kotlin.jvm.functions.Function0;

/** Kind 0 gives the context; kind 1 makes the image loader's memory cache for it. */
public final class ContextBoundProvider implements Function0<Object> {
    private final Context context;
    private final int kind;

    public ContextBoundProvider(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return kind == 0 ? context : new MemoryCache.Builder(context).build();
    }
}
