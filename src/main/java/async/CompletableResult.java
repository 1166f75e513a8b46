package async;

/** A pending result that its producer completes with a value, or with a FailedResult. */
public interface CompletableResult extends PendingResult {
    boolean complete(Object value);
}
