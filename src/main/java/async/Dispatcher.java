package async;

import kotlinx.coroutines.CoroutineDispatcher;

/** The coroutine dispatcher that one stage of an image request runs on. */
public final class Dispatcher {
    public final CoroutineDispatcher coroutineDispatcher;

    public Dispatcher(CoroutineDispatcher coroutineDispatcher) {
        this.coroutineDispatcher = coroutineDispatcher;
    }
}
