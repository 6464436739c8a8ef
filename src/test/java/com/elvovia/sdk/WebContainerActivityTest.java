/*
 * Tests the web container that openBrowser starts. The host calls Core through JsBridge, and
 * Robolectric turns the intent that this starts into a real WebContainerActivity. The test then
 * checks the container's own Core calls and its web view client. Data goes in through the intent's
 * extras and comes back to the host through finish. The static listener is reset after each test.
 */
package com.elvovia.sdk;

import static com.elvovia.sdk.JsBridge.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvovia.sdk.plugins.CorePlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebContainerActivityTest {

    private ExampleHostActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // coreListener is static, so a listener set by one test would otherwise route URLs in the
        // next.
        CorePlugin.coreListener = null;
    }

    /**
     * Builds a container as Android would, from the intent that openBrowser started; the options
     * must include a url.
     */
    private WebContainerActivity open(String options) throws Exception {
        call(host, "Core", "openBrowser", options);
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(WebContainerActivity.class, started).setup().get();
    }

    @Test
    public void openBrowserShowsThePageWithTheOpenersDataAndFinishHandsClosedDataBack() throws Exception {
        // getFinishData has no answer yet; it stays pending until the container finishes, and it
        // is answered at the end of this test.
        assertNull(call(host, "Core", "getFinishData", "{}"));
        JSONObject opened = call(host, "Core", "openBrowser", "{\"url\":\"https://shop.example.com/start\","
                + "\"member\":{\"id\":\"m-1\",\"level\":3},\"deeplink\":{\"path\":\"/offers\"},"
                + "\"ENVIRONMENT_PRODUCTION\":false,\"externalProtocols\":[\"tel\"],"
                + "\"excludedUniversalLinks\":[\"https://pay.example.com/\"]}");
        // openBrowser answers success at once, before the container even exists.
        assertTrue(opened.getJSONObject("data").getBoolean("success"));

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The container is started for a result with REQUEST_CODE_OPEN_URL and is built from that
        // very intent.
        assertEquals(CorePlugin.REQUEST_CODE_OPEN_URL, started.requestCode);
        assertEquals(WebContainerActivity.class.getName(), started.intent.getComponent().getClassName());
        WebContainerActivity container = Robolectric.buildActivity(WebContainerActivity.class, started.intent)
                .setup().get();
        // The url option becomes the bridge's server URL, so it is the page the web view loads.
        assertEquals("https://shop.example.com/start",
                shadowOf(container.getBridge().getWebView()).getLastLoadedUrl());

        // The member, deeplink and environment flag given to openBrowser are read back from inside
        // the container.
        JSONObject member = call(container, "Core", "getMember", "{}").getJSONObject("data").getJSONObject("member");
        assertEquals("m-1", member.getString("id"));
        assertEquals(3, member.getInt("level"));
        assertEquals("/offers", call(container, "Core", "getDeeplink", "{}")
                .getJSONObject("data").getJSONObject("deeplink").getString("path"));
        assertFalse(call(container, "Core", "getIsProductionEnvironment", "{}").getJSONObject("data").getBoolean("isPrd"));

        // finish with closedData sets RESULT_OK and puts closedData into the result intent as a
        // JSON string.
        call(container, "Core", "finish", "{\"closedData\":{\"order\":\"o-9\"}}");
        assertTrue(container.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(container).getResultCode());
        assertEquals("o-9", new JSONObject(shadowOf(container).getResultIntent().getStringExtra("closedData"))
                .getString("order"));
        // The result is never passed back with receiveResult, yet the host's pending getFinishData
        // is answered with the closed data.
        JSONObject finishData = JsBridge.lastAnswer(host);
        assertEquals("getFinishData", finishData.getString("methodName"));
        assertEquals("o-9", finishData.getJSONObject("data").getJSONObject("closedData").getString("order"));
    }

    @Test
    public void dismissWithoutClosedDataClosesTheContainerWithNoResult() throws Exception {
        // Left pending, to show that dismiss does not answer it.
        call(host, "Core", "getFinishData", "{}");
        WebContainerActivity container = open("{\"url\":\"https://shop.example.com/\"}");
        call(container, "Core", "dismiss", "{}");
        assertTrue(container.isFinishing());
        // dismiss finishes with RESULT_CANCELED, and the host's last answer is still openBrowser,
        // so getFinishData stays unanswered.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(container).getResultCode());
        assertEquals("openBrowser", JsBridge.lastAnswer(host).getString("methodName"));
    }

    @Test
    public void navigationIsRoutedByListenerExternalProtocolsAndExcludedLinks() throws Exception {
        WebContainerActivity container = open("{\"url\":\"https://shop.example.com/\","
                + "\"externalProtocols\":[\"tel\"],\"excludedUniversalLinks\":[\"https://pay.example.com/\"]}");
        WebView webView = container.getBridge().getWebView();
        // This is the client that the container installed in load, which routes each navigation.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // (b) an external protocol opens outside
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        // tel is in externalProtocols, so the URL goes to a VIEW intent and the override returns
        // true.
        Intent outside = shadowOf(container).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("tel:123", outside.getDataString());
        // (c) an excluded universal link stays inside though it is off the page's host
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example.com/checkout"));
        // Nothing is started for the excluded link; returning false lets the web view load it.
        assertNull(shadowOf(container).getNextStartedActivity());
        // (d) any other host goes as Capacitor decides: outside
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example.org/"));
        // Capacitor's own client sends a URL on another host to a VIEW intent and returns true.
        assertEquals("https://other.example.org/", shadowOf(container).getNextStartedActivity().getDataString());
        // (a) the app's listener takes the URL
        String[] seen = new String[1];
        // The listener is checked before every other rule, and it sees the URL, the web view and
        // the container.
        CorePlugin.coreListener = (url, view, activity) -> {
            seen[0] = url;
            return activity == container && view == webView;
        };
        // The same excluded link that stayed inside above is now taken by the listener, which
        // returns true, and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://pay.example.com/checkout"));
        assertEquals("https://pay.example.com/checkout", seen[0]);
        assertNull(shadowOf(container).getNextStartedActivity());
    }

    @Test
    public void clearCacheClearsTheWebViewsCache() throws Exception {
        // clearCache true clears the web view's cache during onCreate.
        WebContainerActivity container = open("{\"url\":\"https://shop.example.com/\",\"clearCache\":true}");
        assertTrue(shadowOf(container.getBridge().getWebView()).wasClearCacheCalled());
        container = open("{\"url\":\"https://shop.example.com/\"}");
        // Without the option the cache is left alone.
        assertFalse(shadowOf(container.getBridge().getWebView()).wasClearCacheCalled());
    }
}
