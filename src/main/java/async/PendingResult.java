package async;

import kotlinx.coroutines.Deferred;

/** A result that a waiter awaits through its deferred. */
public interface PendingResult {
    Deferred<Object> getDeferred();
}
