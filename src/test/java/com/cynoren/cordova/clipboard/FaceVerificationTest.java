/*
 * Calls the plugin's face-verification actions on a started WebActivity and checks the JSON answer
 * the plugin builds from a ZIMResponse. The verify helper requires an OK status, so success or
 * failure is read from the answer's "success" field. ZIMFacade keeps static state: an installed
 * flag, and a one-shot next response that setNextResponse sets before a call and the next verify
 * uses up.
 */
package com.cynoren.cordova.clipboard;

import static com.cynoren.cordova.clipboard.PluginCall.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.aliyunface.api.ZIMFacade;
import com.aliyun.aliyunface.api.ZIMResponse;
import com.gardetix.gangxiao2.WebActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The face-verification calls, through the SDK stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class FaceVerificationTest {
    private WebActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
    }

    /**
     * The arguments are passed straight through, and the reply must be OK with a JSON object as
     * its message.
     */
    private JSONObject verify(Object... args) throws Exception {
        PluginResult result = call(activity, "alivisionverify", args).last();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void installMetaInfosAndAnUnverifiedAnswer() throws Exception {
        // alivisioninstall answers with the plain string ok and sets ZIMFacade's static installed
        // flag.
        assertEquals("ok", call(activity, "alivisioninstall").last().getStrMessage());
        assertTrue(ZIMFacade.isInstalled());

        assertEquals(ZIMFacade.getMetaInfos(activity), call(activity, "getalivisionmetainfos").last().getStrMessage());

        // With no response set, ZIMFacade.verify answers with NOT_VERIFIED, which the plugin
        // reports as unsuccessful with that same code.
        JSONObject answer = verify("certify-1", false);
        assertFalse(answer.getBoolean("success"));
        assertEquals(ZIMFacade.NOT_VERIFIED, answer.getInt("code"));
    }

    @Test
    public void successOnlyForCode1000AndNoResponseData() throws Exception {
        ZIMResponse verified = new ZIMResponse();
        verified.code = 1000;
        verified.deviceToken = "token";
        // Code 1000 leads to success here, and the device token is carried into the answer.
        ZIMFacade.setNextResponse(verified);
        JSONObject answer = verify("certify-2", true);
        assertTrue(answer.getBoolean("success"));
        assertEquals("token", answer.getString("deviceToken"));

        // A null response reaches the callback; the plugin then answers with a string code and a
        // fixed reason instead of failing.
        ZIMFacade.setNextResponse(null);
        answer = verify("certify-3", true);
        assertFalse(answer.getBoolean("success"));
        assertEquals("noresponsedata", answer.getString("code"));
        assertEquals("返回值无数据", answer.getString("reason"));

        // With no arguments at all, the action answers ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call(activity, "alivisionverify").last().getStatus());
    }
}
