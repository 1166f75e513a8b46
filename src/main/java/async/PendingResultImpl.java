/*
 * Backs a completable result with a parentless CompletableDeferred. A FailedResult fails the
 * deferred with its cause, and any other value completes it normally.
 */
package async;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Deferred;

public final class PendingResultImpl implements CompletableResult {
    private final CompletableDeferred<Object> deferred = CompletableDeferredKt.CompletableDeferred(null);

    @Override
    public Deferred<Object> getDeferred() {
        return deferred;
    }

    @Override
    public boolean complete(Object value) {
        if (value instanceof FailedResult) {
            return deferred.completeExceptionally(((FailedResult) value).cause);
        }
        // Returns false when the deferred has already completed, so only the first value or
        // failure counts.
        return deferred.complete(value);
    }
}
