/*
 * Checks the FacebookAnalytics plugin by reading the app events that the Facebook SDK logs in
 * debug mode, as the host activity sets it up. Every log call must first pass initSdk. The event
 * helper parses the event that was logged, and assertEvent compares its fields as strings.
 * convertJsonToBundle is checked directly for the JSON types that it turns into bundle values.
 */
package com.elvovia.sdk;

import static com.elvovia.sdk.JsBridge.call;
import static com.elvovia.sdk.JsBridge.rejection;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.elvovia.sdk.facebook.analytics.FacebookAnalyticsPlugin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookAnalyticsPluginTest {

    private ExampleHostActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
    }

    /** Makes the call and gives the app event that the Facebook SDK created for it. */
    private JSONObject event(String method, String options) throws Exception {
        // Clearing the log first makes entry 0 the event that this call created, not one from an
        // earlier call.
        ShadowLog.clear();
        JSONObject answer = call(host, "FacebookAnalytics", method, options);
        // The answer is used as the failure message, so a rejection shows what went wrong.
        assertTrue(String.valueOf(answer), answer.getBoolean("success"));
        String created = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").get(0).msg;
        assertTrue(created, created.startsWith("Created app event '"));
        // The event JSON sits between the first '{' and the last '}' of the log line, so nested
        // braces stay inside it.
        return new JSONObject(created.substring(created.indexOf('{'), created.lastIndexOf('}') + 1));
    }

    /** Makes the call and checks its event's fields, given as name, value pairs. */
    private void assertEvent(String method, String options, String... fields) throws Exception {
        JSONObject event = event(method, options);
        // The fields alternate name and value, so i steps by two.
        for (int i = 0; i < fields.length; i += 2) {
            // getString turns numbers into text, so 2.5 compares as "2.5" and 3 as "3".
            assertEquals(method + " " + fields[i], fields[i + 1], event.getString(fields[i]));
        }
    }

    @Test
    public void eachLogCallCreatesItsEventAfterInitSdk() throws Exception {
        // initSdk must come first, or every log call below is rejected.
        call(host, "FacebookAnalytics", "initSdk", "{}");
        assertEvent("logEvent", "{\"eventName\":\"viewed\",\"valueToSum\":2.5,\"params\":{\"sku\":\"a-1\",\"qty\":3}}",
                "_eventName", "viewed", "_valueToSum", "2.5", "sku", "a-1", "qty", "3");
        // valueToSum without params still becomes _valueToSum.
        assertEvent("logEvent", "{\"eventName\":\"opened\",\"valueToSum\":2.5}", "_valueToSum", "2.5");
        // logPurchase names its event fb_mobile_purchase, puts amount into _valueToSum and
        // currency into fb_currency, and keeps the extra params.
        assertEvent("logPurchase", "{\"amount\":19.99,\"currency\":\"HKD\",\"params\":{\"order\":\"o-9\"}}",
                "_eventName", "fb_mobile_purchase", "_valueToSum", "19.99", "fb_currency", "HKD", "order", "o-9");
        assertEvent("logAddPaymentInfo", "{\"success\":1}", "_eventName", "fb_mobile_add_payment_info", "fb_success", "1");
        assertEvent("logAddToCart", "{\"amount\":5,\"currency\":\"USD\"}",
                "_eventName", "fb_mobile_add_to_cart", "_valueToSum", "5", "fb_currency", "USD");
        assertEvent("logCompleteRegistration", "{\"params\":{\"fb_registration_method\":\"email\"}}",
                "_eventName", "fb_mobile_complete_registration", "fb_registration_method", "email");
        assertEvent("logInitiatedCheckout", "{\"amount\":42.5}",
                "_eventName", "fb_mobile_initiated_checkout", "_valueToSum", "42.5");
    }

    @Test
    public void logCallsRejectBeforeInitSdkAndWithoutTheirRequiredArguments() throws Exception {
        // One set of options carries every argument that each method needs, so the only failure
        // left is the missing initSdk.
        String event = "{\"eventName\":\"viewed\",\"amount\":1,\"currency\":\"USD\",\"success\":1}";
        for (String method : new String[] {"logEvent", "logPurchase", "logAddPaymentInfo", "logAddToCart",
                "logCompleteRegistration", "logInitiatedCheckout"}) {
            assertEquals(method, "Please call initSdk first", rejection(call(host, "FacebookAnalytics", method, event)));
        }
        call(host, "FacebookAnalytics", "initSdk", "{}");
        assertEquals("Missing eventName argument", rejection(call(host, "FacebookAnalytics", "logEvent", "{}")));
        assertEquals("Missing eventName argument",
                rejection(call(host, "FacebookAnalytics", "logEvent", "{\"eventName\":\"\"}")));
        for (String method : new String[] {"logPurchase", "logAddToCart", "logInitiatedCheckout"}) {
            assertEquals(method, "Must provide an amount",
                    rejection(call(host, "FacebookAnalytics", method, "{\"currency\":\"USD\"}")));
        }
        // A missing currency and the unknown code XYZ both fail the currency check.
        for (String options : new String[] {"{\"amount\":1}", "{\"amount\":1,\"currency\":\"XYZ\"}"}) {
            assertEquals(options, "Must provide a valid currency",
                    rejection(call(host, "FacebookAnalytics", "logPurchase", options)));
        }
        assertEquals("Must provide success", rejection(call(host, "FacebookAnalytics", "logAddPaymentInfo", "{}")));
    }

    @Test
    public void convertJsonToBundleKeepsEachTypeItKnows() throws Exception {
        // Twelve keys go in and nine come out.
        Bundle bundle = FacebookAnalyticsPlugin.convertJsonToBundle(new JSONObject("{\"s\":\"x\",\"b\":true,"
                + "\"i\":7,\"l\":10000000000,\"d\":1.5,\"o\":{\"s\":\"y\"},\"objects\":[{\"n\":1},{\"n\":2}],"
                + "\"strings\":[\"a\",\"b\"],\"numbers\":[1,2.5],\"empty\":[],\"longs\":[10000000000],"
                + "\"mixed\":[1,\"x\"]}"));
        assertEquals("x", bundle.getString("s"));
        assertTrue(bundle.getBoolean("b"));
        assertEquals(7, bundle.getInt("i"));
        // 10000000000 is beyond the int range, so it is kept as a long.
        assertEquals(10000000000L, bundle.getLong("l"));
        assertEquals(1.5, bundle.getDouble("d"), 0);
        assertEquals("y", bundle.getBundle("o").getString("s"));
        assertEquals(2, ((Bundle) bundle.getParcelableArray("objects")[1]).getInt("n"));
        assertArrayEquals(new String[] {"a", "b"}, bundle.getStringArray("strings"));
        // A number array becomes a float array, with 1 turned into 1f.
        assertArrayEquals(new float[] {1f, 2.5f}, bundle.getFloatArray("numbers"), 0);
        // an empty array and one led by a long are left out; a key that fails is skipped alone
        assertFalse(bundle.containsKey("empty"));
        assertFalse(bundle.containsKey("longs"));
        assertFalse(bundle.containsKey("mixed"));
        // The nine kept are s, b, i, l, d, o, objects, strings and numbers.
        assertEquals(9, bundle.size());
        // Null input gives an empty bundle, not null.
        assertTrue(FacebookAnalyticsPlugin.convertJsonToBundle(null).isEmpty());
    }
}
