package orders;

import async.CompletableResult;
import async.PendingResultImpl;

/** A WeChat payment waiting for its answer; resultCallback gets WeChat's errCode. */
public final class PendingPayment {
    public final String transactionId;
    public final CompletableResult resultCallback = new PendingResultImpl();

    public PendingPayment(String transactionId) {
        this.transactionId = transactionId;
    }
}
