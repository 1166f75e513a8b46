package payment;

import orders.PendingPayment;

public final class WechatPay {
    /** The payment waiting for WeChat's answer, if any. */
    public static volatile PendingPayment pendingPayment;

    private WechatPay() {
    }
}
