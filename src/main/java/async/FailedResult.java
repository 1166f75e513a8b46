package async;

/** Completes a result exceptionally with cause; handled tells that the failure was already shown to the user. */
public final class FailedResult {
    public final Throwable cause;
    public final boolean handled;

    public FailedResult(Throwable cause, boolean handled) {
        this.cause = cause;
        this.handled = handled;
    }
}
