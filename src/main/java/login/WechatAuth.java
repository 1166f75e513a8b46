package login;

public final class WechatAuth {
    /** The WeChat sign-in waiting for WeChat's answer, if any. */
    public static volatile WechatAuthRequest pendingRequest;

    private WechatAuth() {
    }
}
