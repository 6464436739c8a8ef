/*
 * Checks the Applepay plugin through the same bridge path a page uses: its echo call answers with
 * the given value and logs it, while each payment call is rejected.
 */
package com.elvovia.sdk;

import static com.elvovia.sdk.JsBridge.call;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApplepayPluginTest {

    @Test
    public void echoAnswersAndLogsTheValueAndPaymentsRejectAsUnimplemented() throws Exception {
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        assertEquals("hi", call(host, "Applepay", "echo", "{\"value\":\"hi\"}").getJSONObject("data").getString("value"));
        // The echo value is also logged under the Echo tag, and get(0) takes the first entry with
        // that tag.
        assertEquals("hi", ShadowLog.getLogsForTag("Echo").get(0).msg);

        // Each of the three payment methods rejects with the same message and the UNIMPLEMENTED
        // code, even with empty options.
        for (String method : new String[] {"isAvailable", "makePaymentRequest", "completeLastTransaction"}) {
            JSONObject error = call(host, "Applepay", method, "{}").getJSONObject("error");
            assertEquals("android does not support apple pay.", error.getString("message"));
            assertEquals("UNIMPLEMENTED", error.getString("code"));
        }
    }
}
