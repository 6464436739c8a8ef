package com.elvovia.sdk.applepay;

public final class R {

    // no instances
    private R() {}
}
