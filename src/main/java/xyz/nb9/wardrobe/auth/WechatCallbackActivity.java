/*
 * Receives WeChat SDK callbacks and turns them into results for a pending login or payment. Each
 * incoming intent, at creation or as a new intent, is handed to the SDK, which calls back onReq or
 * onResp on this activity. onResp completes WechatAuth.pendingRequest or WechatPay.pendingPayment
 * from the response, and onReq, onResp and any failure during handling finish the activity.
 */
package xyz.nb9.wardrobe.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import async.CompletableResult;
import async.FailedResult;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.Log;

import common.AppGlobals;

import java.util.Objects;

import logging.WechatLogAdapter;

import login.LoginException;
import login.WechatAuth;
import login.WechatAuthRequest;

import orders.PendingPayment;

import payment.WechatPay;

import text.Strings;

public final class WechatCallbackActivity extends Activity implements IWXAPIEventHandler {
    /**
     * A registration failure or any other exception fails the pending login and finishes the
     * activity.
     */
    public final void handleWechatIntent(Intent intent) {
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
            Log.setLogImpl(new WechatLogAdapter(24));
            if (!api.registerApp("YOUR_WECHAT_APP_ID")) {
                throw new LoginException(AppGlobals.translate("微信登录配置异常，请联系支持"));
            }
            try {
                if (!api.handleIntent(intent, this)) {
                    finish();
                }
            } finally {
                // The SDK instance lives for this one intent: detach runs whether handling returns
                // or throws.
                api.detach();
            }
        } catch (Exception e) {
            // Only a pending login is failed here; a pending payment is left uncompleted by such
            // an exception.
            WechatAuthRequest authRequest = WechatAuth.pendingRequest;
            if (authRequest != null) {
                authRequest.result.complete(new FailedResult(e, false));
            }
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        handleWechatIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);
        handleWechatIntent(intent);
    }

    @Override
    public final void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public final void onResp(BaseResp baseResp) {
        WechatAuthRequest authRequest = WechatAuth.pendingRequest;
        if (authRequest != null) {
            CompletableResult result = authRequest.result;
            // Only auth responses touch the login result; other response types leave it pending.
            if (baseResp instanceof SendAuth.Resp) {
                if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    // A user cancel completes with an empty code before the state is checked, so
                    // callers see cancellation as an empty string rather than a failure.
                    result.complete("");
                } else {
                    SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                    // The returned state must match the one stored with the request; a mismatch
                    // fails the login even when a code is present.
                    if (Objects.equals(resp.state, authRequest.state)) {
                        if (baseResp.errCode != BaseResp.ErrCode.ERR_OK || resp.code == null || Strings.isBlank(resp.code)) {
                            result.complete(new FailedResult(new LoginException(AppGlobals.translate("微信授权未完成，请检查授权配置后重试")), false));
                        } else {
                            result.complete(resp.code);
                        }
                    } else {
                        result.complete(new FailedResult(new LoginException(AppGlobals.translate("微信授权校验失败，请重试")), false));
                    }
                }
            }
        }
        if (baseResp instanceof PayResp) {
            PendingPayment payment = WechatPay.pendingPayment;
            if (payment != null) {
                String transaction = baseResp.transaction;
                // A response with no transaction id is accepted; one whose id differs from the
                // pending payment's is ignored and leaves its callback uncompleted.
                if (transaction == null || Strings.isBlank(transaction) || Objects.equals(transaction, payment.transactionId)) {
                    payment.resultCallback.complete(baseResp.errCode);
                }
            }
        }
        finish();
    }
}
