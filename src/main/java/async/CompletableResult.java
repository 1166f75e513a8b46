/*
 * A pending result whose holder can also finish it through complete.
 */
package async;

public interface CompletableResult extends PendingResult {
    boolean complete(Object value);
}
