/*
 * Exposes a result that may not exist yet as a coroutine Deferred.
 */
package async;

import kotlinx.coroutines.Deferred;

public interface PendingResult {
    Deferred<Object> getDeferred();
}
