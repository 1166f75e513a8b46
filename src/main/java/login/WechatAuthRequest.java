package login;

import async.CompletableResult;
import async.PendingResultImpl;

/** A sign-in sent to WeChat with state; result gets the auth code, "" when cancelled. */
public final class WechatAuthRequest {
    public final String state;
    public final CompletableResult result = new PendingResultImpl();

    public WechatAuthRequest(String state) {
        this.state = state;
    }
}
