package com.elvovia.sdk.facebook.analytics;

public final class R {

    // no instances
    private R() {}
}
