package com.elvovia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Calls a plugin the way a page does: through its bridge's "androidBridge" JavaScript interface. */
final class JsBridge {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private static int callbackId;

    private JsBridge() {}

    static JSONObject call(BridgeActivity activity, String pluginId, String methodName, String options)
            throws JSONException {
        return call(activity, new JSONObject().put("pluginId", pluginId).put("methodName", methodName)
                .put("options", new JSONObject(options)));
    }

    /** Posts the call, runs it, and gives its answer, or null while it has none. */
    static JSONObject call(BridgeActivity activity, JSONObject message) throws JSONException {
        String id = String.valueOf(++callbackId);
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(message.put("callbackId", id).toString());
        idle();
        JSONObject answer = lastAnswer(activity);
        return answer != null && id.equals(answer.getString("callbackId")) ? answer : null;
    }

    /** The message that a rejected call answers with. */
    static String rejection(JSONObject answer) throws JSONException {
        return answer.getJSONObject("error").getString("message");
    }

    /** The last answer that the page was given. */
    static JSONObject lastAnswer(BridgeActivity activity) throws JSONException {
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith(FROM_NATIVE)) {
            return null;
        }
        return new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
    }

    /** Runs what the plugin threads and the main thread have queued, as they hand work on. */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
