/*
 * Feeds SDK responses to WechatCallbackActivity and checks how each one settles the pending login
 * or payment result. The pending objects sit in static fields, set before responding and cleared
 * after every test so none leaks into the next.
 */
package xyz.nb9.wardrobe

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import login.*
import orders.PendingPayment
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import payment.WechatPay
import xyz.nb9.wardrobe.auth.WechatCallbackActivity

/** WeChat's answers complete the pending login or payment and close the activity (job 8). */
@RunWith(RobolectricTestRunner::class)
class WechatCallbackTest {
    private val app = ApplicationProvider.getApplicationContext<WardrobeApplication>()

    /**
     * The intent names the wxapi entry class.
     */
    private fun start() = Robolectric.buildActivity(WechatCallbackActivity::class.java,
        Intent().setClassName(app, "xyz.nb9.wardrobe.wxapi.WXEntryActivity"))

    @After
    fun reset() {
        WechatAuth.pendingRequest = null
        WechatPay.pendingPayment = null
    }

    /**
     * Calls onResp on the activity before any lifecycle call has run.
     */
    private fun respond(response: BaseResp) = start().get().run {
        onResp(response)
        assertTrue(isFinishing)
    }

    private fun auth(answeredState: String, error: Int = 0) = WechatAuthRequest("s").also {
        WechatAuth.pendingRequest = it
        respond(SendAuth.Resp().apply { state = answeredState; code = "c"; errCode = error })
    }.result.deferred

    @Test
    fun authAnswers() {
        assertEquals("c", auth("s").getCompleted())
        // Error code -2 completes with an empty string rather than the code.
        assertEquals("", auth("s", -2).getCompleted())
        app.localeTags = listOf("en")
        // A state other than the requested s fails with LoginException.
        assertEquals("WeChat authorization could not be verified. Please try again.",
            (auth("x").getCompletionExceptionOrNull() as LoginException).message)
    }

    @Test
    fun payAnswersAndUnhandledIntents() {
        val paid = PendingPayment("t").also { WechatPay.pendingPayment = it }.resultCallback.deferred
        // An intent carrying no response still finishes the activity once its lifecycle runs.
        assertTrue(start().setup().get().isFinishing)
        respond(PayResp().apply { transaction = "u" })
        // An answer for another transaction leaves the payment pending.
        assertTrue(paid.isActive)
        respond(PayResp().apply { transaction = "t"; errCode = -1 })
        assertEquals(-1, paid.getCompleted())
    }
}
