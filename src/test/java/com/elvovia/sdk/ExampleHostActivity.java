package com.elvovia.sdk;

import android.os.Bundle;

import com.elvovia.sdk.applepay.ApplepayPlugin;
import com.elvovia.sdk.facebook.analytics.FacebookAnalyticsPlugin;
import com.elvovia.sdk.plugins.CorePlugin;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.getcapacitor.BridgeActivity;

/**
 * An app's main activity, as the example and the tests host the SDK: a Capacitor bridge with the
 * three plugins, and the Facebook SDK initialised as an app's manifest would, with a made-up app
 * id. Each event that the SDK accepts shows in its APP_EVENTS debug log; none is uploaded.
 */
public class ExampleHostActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(CorePlugin.class);
        registerPlugin(FacebookAnalyticsPlugin.class);
        registerPlugin(ApplepayPlugin.class);
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId("1234567890");
            FacebookSdk.setClientToken("made-up-client-token");
            FacebookSdk.sdkInitialize(getApplicationContext());
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        }
        super.onCreate(savedInstanceState);
    }
}
