/*
 * Holds a coroutine dispatcher; the image loader builder unwraps it for each loading stage.
 */
package async;

import kotlinx.coroutines.CoroutineDispatcher;

public final class Dispatcher {
    public final CoroutineDispatcher coroutineDispatcher;

    public Dispatcher(CoroutineDispatcher coroutineDispatcher) {
        this.coroutineDispatcher = coroutineDispatcher;
    }
}
