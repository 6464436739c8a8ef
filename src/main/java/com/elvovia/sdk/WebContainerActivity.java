package com.elvovia.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.elvovia.sdk.plugins.CorePlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.CapConfig;

import java.util.List;
import java.util.Map;

/**
 * The web container that CorePlugin.openBrowser starts: a Capacitor bridge, with the Core plugin
 * in it, that shows the page at the intent's "url" and routes each navigation of its web view.
 */
public class WebContainerActivity extends BridgeActivity {

    private List<String> externalProtocols;
    private List<String> excludedUniversalLinks;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // What the opener passed is what the page reads back through Core.
        CorePlugin.setMember((Map) intent.getSerializableExtra("member"));
        CorePlugin.setDeeplink((Map) intent.getSerializableExtra("deeplink"));
        CorePlugin.setENVIRONMENT_PRODUCTION(intent.getBooleanExtra("ENVIRONMENT_PRODUCTION", true));
        externalProtocols = (List<String>) intent.getSerializableExtra("externalProtocols");
        excludedUniversalLinks = (List<String>) intent.getSerializableExtra("excludedUniversalLinks");

        config = new CapConfig.Builder(this).setServerUrl(intent.getStringExtra("url")).create();
        registerPlugin(CorePlugin.class);
        super.onCreate(savedInstanceState);
        // The bridge loads the page in onStart, so the cache is cleared before that.
        if (intent.getBooleanExtra("clearCache", false)) {
            ((WebView) findViewById(com.getcapacitor.android.R.id.webview)).clearCache(true);
        }
    }

    @Override
    protected void load() {
        super.load();
        ContainerWebViewClient client = new ContainerWebViewClient(bridge);
        bridge.setWebViewClient(client);
        bridge.getWebView().setWebViewClient(client);
    }

    private class ContainerWebViewClient extends BridgeWebViewClient {

        ContainerWebViewClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The app's listener handles the URL itself.
            if (CorePlugin.coreListener != null
                    && CorePlugin.coreListener.isInterceptedUrl(url, view, WebContainerActivity.this)) {
                return true;
            }
            Uri uri = Uri.parse(url);
            if (externalProtocols != null && externalProtocols.contains(uri.getScheme())) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            // These links stay in the container even when they are off the page's host.
            if (excludedUniversalLinks != null) {
                for (String link : excludedUniversalLinks) {
                    if (url.startsWith(link)) {
                        return false;
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
